package dalvavio;

/**
 * Savi 엔진을 다루기 위한 JNI 클래스
 *
 */
public class SaviJni {

    /**
     * Savi 엔진 이름
     */
    private String saviObjectName;

    /**
     * Savi ide가 위치한 경로
     */
    private String idePath;

    /**
     * Savi의 patterns가 있는 경로
     */
    private String virusDataPath;

    /**
     * 레파어가 가능한 감염 파일인지 여부
     */
    private boolean isRepairVirus = false;

    static {
        // A load failure is only printed, so the class still initializes. Any later native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("savijni");
            System.out.println("savijni 라이브러리를 로드하였습니다.");
        } catch (Throwable e) {
            System.out.println("savijni: " + e);
        }
    }

    /**
     * SaviJni 생성자
     *
     * @param idePath
     *            Savi ide가 위치한 경로
     * @param virusDataPath
     *            Savi의 patterns가 위치한 경로
     */
    public SaviJni(String idePath, String virusDataPath) {
        // The name defaults to the constructing thread's name. Two instances built this way on the
        // same thread therefore pass the same name to every native call.
        this.saviObjectName = Thread.currentThread().getName();
        this.idePath = idePath;
        this.virusDataPath = virusDataPath;
    }

    /**
     * SaviJni 생성자
     *
     * @param saviObjectName
     *            Savi 엔진 이름
     * @param idePath
     *            Savi ide가 위치한 경로
     * @param virusDataPath
     *            Savi의 patterns가 위치한 경로
     */
    public SaviJni(String saviObjectName, String idePath, String virusDataPath) {
        this.saviObjectName = saviObjectName;
        this.idePath = idePath;
        this.virusDataPath = virusDataPath;
    }

    /**
     * Savi 엔진을 연다.
     */
    public int open() {
        // open and close both lock on the class, so across all instances only one engine opens or
        // closes at a time. checkFile, repairFile and versionInfo take no lock.
        synchronized (SaviJni.class) {
            return open(this.saviObjectName, this.idePath, this.virusDataPath);
        }
    }

    /**
     * Savi 엔진으로 파일을 검사한다.
     *
     * @param fileName
     *            검사할 파일 이름
     * @return 검사 결과. 엔진 결과의 "1:" 접두사는 레파어 가능 여부로 기록하고 제거한다.
     */
    public String checkFile(String fileName) {
        String checkOutString = checkFile(this.saviObjectName, fileName);
        // The flag is reset on every call and set only for a "1:" prefix. "1:Foo" returns "Foo"
        // with the flag true, while "Foo" is returned unchanged with the flag false.
        isRepairVirus = false;
        if (checkOutString.startsWith("1:")) {
            isRepairVirus = true;
            checkOutString = checkOutString.substring(2);
        }
        return checkOutString;
    }

    /**
     * This reflects only the most recent checkFile on this instance, and it is false before any
     * check.
     */
    public boolean isRepairVirus() {
        return isRepairVirus;
    }

    /**
     * 레파어가 가능한 감염 파일을 치료한다.
     *
     * @param fileName
     *            치료할 파일 이름
     */
    public int repairFile(String fileName) {
        return repairFile(this.saviObjectName, fileName);
    }

    /**
     * Savi 엔진을 닫는다.
     */
    public void close() {
        synchronized (SaviJni.class) {
            close(this.saviObjectName);
        }
    }

    /**
     * Savi 엔진의 버전 정보를 가져온다.
     *
     * @return 버전 정보
     */
    public String versionInfo() {
        return versionInfo(this.saviObjectName);
    }

    /**
     * Savi 엔진을 연다.
     *
     * @param saviObjectName
     *            Savi 엔진 이름
     * @param idePath
     *            Savi ide가 위치한 경로
     * @param virusDataPath
     *            Savi의 patterns가 위치한 경로
     * @return 엔진이 열린 상태 코드
     */
    private native int open(String saviObjectName, String idePath, String virusDataPath);

    /**
     * Savi 엔진으로 파일을 검사한다.
     *
     * @param saviObjectName
     *            Savi 엔진 이름
     * @param fileName
     *            검사할 파일 이름
     * @return 검사 결과. 레파어가 가능한 감염 파일이면 "1:" 접두사가 붙는다.
     */
    private native String checkFile(String saviObjectName, String fileName);

    /**
     * 레파어가 가능한 감염 파일을 치료한다.
     *
     * @param saviObjectName
     *            Savi 엔진 이름
     * @param fileName
     *            치료할 파일 이름
     */
    private native int repairFile(String saviObjectName, String fileName);

    /**
     * Savi 엔진을 닫는다.
     *
     * @param saviObjectName
     *            Savi 엔진 이름
     */
    private native void close(String saviObjectName);

    /**
     * Savi 엔진의 버전 정보를 가져온다.
     *
     * @param saviObjectName
     *            Savi 엔진 이름
     * @return 버전 정보
     */
    private native String versionInfo(String saviObjectName);
}
