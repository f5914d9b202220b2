package unnamed;

/**
 * This class contains the version number, project and company constants.
 */
public interface BuildVersion {

    /**
     * Compile-time constants get inlined into callers, so recompile them after edits.
     */
    public final static String VERSION_NUM = "1.01";
   
    public final static String PROJECT = "Six Degrees";
    public final static String COMPANY_NAME = "Sample Software Ltd.";

}
