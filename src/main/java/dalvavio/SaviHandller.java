package dalvavio;

import java.util.ArrayList;

/**
 * Savi 엔진을 다루기위한 핸들러 클래스
 *
 */
public class SaviHandller {

    static final private Object monitor = new Object();
    /**
     * saviList keeps every engine that was opened so closeSaviObject can close them all, while
     * saviQueue holds only the idle engines that getSavi hands out and putSavi takes back.
     */
    static private ArrayList saviList = null;
    static private ArrayList saviQueue = null;

    /**
     * Savi 엔진을 연다.
     *
     * @param saviPoolCount
     *            Savi 엔진 객체를 생성할 갯수
     */
    public static void initSaviObject(int saviPoolCount) {

        String fileSeparator = System.getProperty("file.separator");
        String realPath = System.getProperty("virus.data.path");
        if (realPath == null)
            System.out.println("virus.data.path is not defined:");
        else
            initSaviObject((realPath + fileSeparator + "pattern"), (realPath + fileSeparator + "pattern"),
                    saviPoolCount);

    }

    /**
     * Savi 엔진을 연다.
     *
     * @param idePath
     *            Savi ide가 위치한 경로
     * @param virusDataPath
     *            Savi의 patterns가 위치한 경로
     * @param saviPoolCount
     *            Savi 엔진 객체를 생성할 갯수
     * @throws IllegalStateException
     *             엔진을 열지 못한 경우 (연 엔진은 닫고 pool은 비운다)
     */
    public static void initSaviObject(String idePath, String virusDataPath, int saviPoolCount) {

        if (saviList == null) {
            synchronized (monitor) {
                if (saviList != null)
                    return;
                saviList = new ArrayList();
                saviQueue = new ArrayList();
                try {
                    // Each engine is named after the calling thread plus its index, so a pool of
                    // 10 opened on thread "main" holds "main_0" to "main_9". Every native call is
                    // passed that name.
                    for (int i = 0; i < saviPoolCount; i++) {
                        SaviJni saviJni = new SaviJni(
                                Thread.currentThread().getName() + "_" + i, idePath, virusDataPath
                        );
                        if (saviJni.open() != 0)
                            throw new IllegalStateException("cannot open " + virusDataPath);
                        saviList.add(saviJni);
                        saviQueue.add(saviJni);
                    }
                } catch (Throwable e) {
                    System.out.println("Savi init excep: " + e.toString());
                    closeSaviObject();
                    saviList = saviQueue = null;
                    throw new IllegalStateException("Savi init excep", e);
                }

            }
        }

    }

    /**
     * Savi 엔진을 Savi엔진 pool에서 가져온다.
     *
     * @return Savi 엔진 (pool이 없거나 비어 있으면 null)
     * @throws IllegalStateException
     *             처음 pool을 열다가 엔진을 열지 못한 경우
     */
    public static SaviJni getSavi() {
        synchronized (monitor) {
            SaviJni saviJni = null;
            if (saviQueue == null)
                initSaviObject(10);
            if (saviQueue == null)
                return null;
            // This waits only once. If the queue is still empty on waking, for example after an
            // interrupt or when another waiter took the engine first, null is returned, so callers
            // must check for it.
            if (saviQueue.isEmpty())
                try {
                    // 다른 스레드가 엔진을 반납할 때까지 대기
                    monitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            if (!saviQueue.isEmpty())
                saviJni = (SaviJni) saviQueue.remove(0);
            return saviJni;
        }
    }

    /**
     * 사용한 Savi 엔진을 반납한다.
     *
     * @param saviJni
     *            Savi 엔진
     */
    public static void putSavi(SaviJni saviJni) {
        synchronized (monitor) {
            saviQueue.add(saviJni);
            // notify wakes a single waiter, which matches the one engine just returned.
            monitor.notify();
        }
    }

    /**
     * 생성한 Savi 엔진 객체들을 닫는다.
     */
    public static void closeSaviObject() {

        synchronized (monitor) {
            if (saviList != null) {
                for (int i = 0; i < saviList.size(); i++) {
                    SaviJni saviJni = (SaviJni) saviList.get(i);
                    saviJni.close();
                }
            }
        }
    }
}
