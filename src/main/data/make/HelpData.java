import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Options, help and about pages: txthelp.ini and txtabout.ini (write, called from MakeData.main); ui.sprite
 * (id 4) parts MakeData.uiSprite adds by calling uiFrames after PanelData's.
 * - frames 159 / 160: OptionsMenu's switch drawn on / off (green / grey square beside 音乐 and 音效).
 * - animations 18-21: HelpScreen's page arrows are animations 20 (right, next) and 21 (left, back);
 *   18 and 19 show nothing.
 */
final class HelpData {
    private HelpData() {
    }

    /**
     * The plain-read texts HelpScreen (/txthelp.ini, section HELP: page, title, text; no commas inside a text) and
     * AboutScreen (/txtabout.ini) open. Written from here so that MakeFont, which reads the string literals of
     * src/main/data, makes their glyphs.
     */
    static void write() throws IOException {
        MakeData.write("txthelp.ini", (":HELP\n"
            + "//page,title,text (HelpScreen: no commas inside a text; pages follow the table's own order)\n"
            + "0,操作,方向键移动，确定键攻击，数字键1/3/7/9/*/#用快捷技能。\n"
            + "1,菜单,右软键打开游戏菜单：存档、删除存档、选项、返回标题。\n"
            + "2,任务,与头上有标记的村民交谈接任务，完成后回去交任务得到奖品。\n").getBytes(StandardCharsets.UTF_8));
        MakeData.write("txtabout.ini", ("Dorverel 版本1.0\n"
            + "一个动作角色游戏。\n").getBytes(StandardCharsets.UTF_8));
    }

    static void uiFrames(MakeData.SpriteDef s) {
        s.set(159, s.module(0xFF40B040, 24, 24), -12, -12);
        s.set(160, s.module(MakeData.SLOT, 24, 24), -12, -12);
        int none = s.frame();
        int arrow = s.module(MakeData.PRESSED, 6, 6);
        // ">" and "<" of three 6x6 squares each.
        int right = s.frame(arrow, -6, -9, arrow, 0, -3, arrow, -6, 3);
        int left = s.frame(arrow, 0, -9, arrow, -6, -3, arrow, 0, 3);
        while (s.anims.size() < 20) {
            s.anim(none, 10);
        }
        s.anim(right, 10);
        s.anim(left, 10);
    }
}
