package unnamed;

public interface BuildConfig {

    public final static int 	BUILD_NUM = 1035;

    public final static String BUILD_NUM_STR = "1035";

    public final static String 	VERSION_DATE = "9/5/2002";    
    public final static String 	VERSION_TIME = "9:44";    
    public final static String 	COPYRIGHT_YEAR = "2000-2002";    
	
}
