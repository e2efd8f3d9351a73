// Stand-in for the person signed in to WeChat, QQ and Weibo on the phone: who they are and how
// they answer WeChat's authorization request. Only the stand-in SDK classes and tests read it.
package stubsdk;

public final class StandInUser {

    /** The signed-in user; each sign-in service answers with a stable id for this name. */
    public static String user = "user1";

    /** The stand-in WeChat app's answer, a BaseResp.ErrCode value (0 grants the request). */
    public static int wxErrCode = 0;

    private StandInUser() {
    }
}
