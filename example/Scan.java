/*
 * Scans each path given on the command line with an engine borrowed from the SaviHandller pool and
 * prints the result. When a scan finds a repairable infection, it repairs the file and scans it
 * again, then returns the engine and closes the pool.
 */
import dalvavio.SaviHandller;
import dalvavio.SaviJni;

/**
 * 명령행의 파일들을 검사하고, 레파어가 가능한 감염 파일은 치료한 뒤 다시 검사하는 예제
 */
public class Scan {

    public static void main(String[] args) {
        SaviJni savi = SaviHandller.getSavi();
        if (savi == null)
            return;
        System.out.println(savi.versionInfo());
        for (String file : args) {
            System.out.println(file + ": " + result(savi.checkFile(file)));
            if (savi.isRepairVirus()) {
                savi.repairFile(file);
                System.out.println(file + " (repaired): " + result(savi.checkFile(file)));
            }
        }
        SaviHandller.putSavi(savi);
        SaviHandller.closeSaviObject();
    }

    private static String result(String checkOut) {
        // An empty scan result means no pattern matched, so it is printed as clean.
        return checkOut.isEmpty() ? "clean" : checkOut;
    }
}
