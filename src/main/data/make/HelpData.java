/**
 * Options and help pages (issue 11): ui.sprite (id 4) parts MakeData.uiSprite adds by calling
 * uiFrames after PanelData's.
 * - frames 159 / 160: OptionsMenu's switch drawn on / off (green / grey square beside 音乐 and 音效).
 * - animations 18-21: HelpScreen's page arrows are animations 20 (right, next) and 21 (left, back);
 *   18 and 19 show nothing.
 */
final class HelpData {
    private HelpData() {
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
