/*
 * Exercises one SaviJni engine directly. One test opens it, scans clean, infected and repairable
 * files, repairs one and checks the version text. The other checks the results before open and
 * after close, a missing folder, and patterns loaded from the second constructor argument. The
 * patterns and write helpers are shared with the pool tests.
 */
package dalvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaviJniTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * dir에 감염 패턴(Worm)과 레파어 가능한 패턴(Macro)을 쓴다.
     */
    static String patterns(File dir) throws IOException {
        // Worm is written with 0 in the middle field and Macro with 1; the tests treat only a
        // Macro hit as repairable.
        Files.writeString(new File(dir, "test.pat").toPath(), "Worm:0:WORM-SIG\nMacro:1:MACRO-SIG\n");
        return dir.getPath();
    }

    /**
     * text를 담은 새 파일을 만들고 그 경로를 돌려준다.
     */
    static String write(TemporaryFolder tmp, String text) throws IOException {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void engineScansRepairsAndCloses() throws Exception {
        String data = patterns(tmp.newFolder("pattern"));
        SaviJni savi = new SaviJni("one", data, data);
        // open returns 0 on success and must come before scanning.
        assertEquals(0, savi.open());
        assertEquals("", savi.checkFile(write(tmp, "clean")));
        // isRepairVirus reflects only the most recent checkFile result.
        assertFalse(savi.isRepairVirus());
        assertEquals("Worm", savi.checkFile(write(tmp, "a WORM-SIG b")));
        assertFalse(savi.isRepairVirus());
        String repairable = write(tmp, "a MACRO-SIG b MACRO-SIG");
        assertEquals("Macro", savi.checkFile(repairable));
        assertTrue(savi.isRepairVirus());
        assertEquals(0, savi.repairFile(repairable));
        // Repair removes every occurrence of the signature, so "a MACRO-SIG b MACRO-SIG" becomes
        // "a  b " with its spaces kept.
        assertEquals("a  b ", Files.readString(new File(repairable).toPath()));
        assertEquals("", savi.checkFile(repairable));
        assertFalse(savi.isRepairVirus());
        // test.pat holds two patterns, so the version text names that count; the text itself is
        // the failure message.
        assertTrue(savi.versionInfo(), savi.versionInfo().contains("2 patterns"));
        savi.close();
        // After close, checkFile reports failure as text starting with error: rather than
        // throwing.
        assertTrue(savi.checkFile(repairable).startsWith("error:"));
    }

    @Test
    public void ideFolderAndErrorPaths() throws Exception {
        File ide = tmp.newFolder("ide");
        Files.writeString(new File(ide, "ide.pat").toPath(), "Ide:0:IDE-SIG\n");
        String data = patterns(tmp.newFolder("data"));
        String infected = write(tmp, "WORM-SIG");
        SaviJni savi = new SaviJni("two", ide.getPath(), data);
        // Before open, repair returns -1 and versionInfo returns error text.
        assertEquals(-1, savi.repairFile(infected));
        assertTrue(savi.versionInfo().startsWith("error:"));
        // Opening with an IDE folder that does not exist gives a nonzero code.
        assertNotEquals(0, new SaviJni("two", ide.getPath() + "/missing", data).open());
        assertEquals(0, savi.open());
        // Ide is found only in the folder given as the second argument, so patterns load from
        // there.
        assertEquals("Ide", savi.checkFile(write(tmp, "x IDE-SIG")));
        assertTrue(savi.checkFile(ide.getPath() + "/missing").startsWith("error:"));
        // Repairing the Worm file with this engine returns 1 and leaves its content unchanged.
        assertEquals(1, savi.repairFile(infected));
        assertEquals("WORM-SIG", Files.readString(new File(infected).toPath()));
        savi.close();
    }
}
