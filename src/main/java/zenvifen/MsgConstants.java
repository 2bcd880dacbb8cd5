package zenvifen;

/**
 * Constants shared by the classes that talk to the GUI. The code names them through this
 * interface (implements MsgConstants) but reads none of its own yet.
 */
public interface MsgConstants {
}
