package dalvavio;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaviHandllerPropertyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void firstGetSaviOpensPoolFromSetting() throws Exception {
        SaviJniTest.patterns(tmp.newFolder("pattern"));
        System.setProperty("virus.data.path", tmp.getRoot().getPath());
        SaviJni savi = SaviHandller.getSavi();
        assertEquals("Worm", savi.checkFile(SaviJniTest.write(tmp, "a WORM-SIG")));
        SaviHandller.putSavi(savi);
        SaviHandller.closeSaviObject();
    }
}
