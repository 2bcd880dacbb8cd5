package Sam;

/**
 * The callback SamMain hands to BaseElvis.setYBWaitCallBack once YB is connected: the object through
 * which the back-end link reports that SAM is waiting for YB. Nothing in the code asks anything of it
 * beyond being registered, so it carries no members.
 */
public class YBWait {
}
