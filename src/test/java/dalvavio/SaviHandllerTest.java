/*
 * Drives the pool through its whole life. A bad path makes initialization fail, and a good one
 * builds a pool of three engines. The test then takes all three, blocks a fourth caller until one
 * engine is returned, and finally closes the pool while engines are still held.
 */
package dalvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaviHandllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 20000)
    public void poolHandsOutWaitsAndCloses() throws Exception {
        String data = SaviJniTest.patterns(tmp.newFolder("pattern"));
        String infected = SaviJniTest.write(tmp, "WORM-SIG");
        String missing = tmp.getRoot() + "/missing";
        // Initializing with folders that do not exist must throw before the real pool of size
        // three is built.
        assertThrows(IllegalStateException.class, () -> SaviHandller.initSaviObject(missing, missing, 3));
        SaviHandller.initSaviObject(data, data, 3);
        List<SaviJni> taken = Arrays.asList(SaviHandller.getSavi(), SaviHandller.getSavi(), SaviHandller.getSavi());
        // Three distinct instances show that the pool hands out separate engines up to its size.
        assertEquals(3, new HashSet<>(taken).size());
        for (SaviJni savi : taken)
            assertEquals("Worm", savi.checkFile(infected));

        FutureTask<SaviJni> fourth = new FutureTask<>(SaviHandller::getSavi);
        Thread waiter = new Thread(fourth);
        waiter.start();
        // Polls until the waiter thread blocks inside getSavi, or until the task finishes early,
        // which the next assertion would catch.
        while (waiter.getState() != Thread.State.WAITING && !fourth.isDone())
            Thread.sleep(10);
        assertFalse(fourth.isDone());
        SaviHandller.putSavi(taken.get(1));
        // Returning one engine wakes the blocked caller, and that caller receives the very same
        // instance.
        assertSame(taken.get(1), fourth.get(5, TimeUnit.SECONDS));

        SaviHandller.closeSaviObject();
        // After close, engines still held by callers report errors as text instead of scanning.
        for (SaviJni savi : taken)
            assertTrue(savi.checkFile(infected).startsWith("error:"));
    }
}
