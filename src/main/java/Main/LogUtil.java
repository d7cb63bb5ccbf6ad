/*
 * Static hook for caught exceptions; it calls toString on the exception and returns.
 */
package Main;

public class LogUtil
{
    public static void logException(Exception ex){
    	ex.toString();
    }
}
