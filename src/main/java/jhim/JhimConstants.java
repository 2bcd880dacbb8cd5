package jhim;

/**
 * Bits of the PrinterStatus value JHIM sends to SAM (PrinterEvent.statusUpdate / currStatus).
 */
public interface JhimConstants {
	int PRT_COVER_OPEN = 0x1;
	int PRT_REC_NEAR_END = 0x2;
	int PRT_REC_EMPTY = 0x4;
	int PRT_TRAINING = 0x100;
	int PRT_DAY_OPENED = 0x40000000;
	int PRT_ONLINE = 0x80000000;
}
