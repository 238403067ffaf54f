import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Build step: the game reads its tables only as DES-encrypted assets (IniParser's encrypted path,
 * AssetDecrypter). This makes a new DES key, writes it to the assets as key.des (a serialised
 * SecretKey), and encrypts each plain UTF-8 table tables/NAME.ini into the assets as
 * NAME.iniencrypt. Run by the build: java PackTables.java TABLE_DIR ASSET_DIR
 */
public class PackTables {
    public static void main(String[] args) throws Exception {
        File tables = new File(args[0]);
        File assets = new File(args[1]);
        assets.mkdirs();
        SecretKey key = KeyGenerator.getInstance("DES").generateKey();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(assets, "key.des")))) {
            out.writeObject(key);
        }
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        File[] files = tables.listFiles();
        for (File table : files == null ? new File[0] : files) {
            String name = table.getName();
            if (!name.endsWith(".ini")) {
                continue;
            }
            byte[] plain = Files.readAllBytes(table.toPath());
            String base = name.substring(0, name.indexOf('.'));
            Files.write(new File(assets, base + ".iniencrypt").toPath(), cipher.doFinal(plain));
        }
    }
}
