package Sam;

/**
 * Type of SamMain.closePeriodAction, the period-closing work of the scheduler owners CLOSEPERIOD and
 * PERIODCTL that SamMain starts. The code only declares the field (it is never set or called), so the
 * class carries no members.
 */
public class ClosePeriodAction {
}
