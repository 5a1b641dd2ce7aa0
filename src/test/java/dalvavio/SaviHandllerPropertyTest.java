/*
 * Checks that getSavi returns null before any pool exists. Once virus.data.path is set, the next
 * getSavi call builds the pool from that setting and hands out an engine that detects Worm.
 */
package dalvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaviHandllerPropertyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void firstGetSaviOpensPoolFromSetting() throws Exception {
        assertNull(SaviHandller.getSavi());
        SaviJniTest.patterns(tmp.newFolder("pattern"));
        // The property points at the parent folder of pattern, not at the pattern folder itself.
        System.setProperty("virus.data.path", tmp.getRoot().getPath());
        SaviJni savi = SaviHandller.getSavi();
        assertEquals("Worm", savi.checkFile(SaviJniTest.write(tmp, "a WORM-SIG")));
        SaviHandller.putSavi(savi);
        SaviHandller.closeSaviObject();
    }
}
