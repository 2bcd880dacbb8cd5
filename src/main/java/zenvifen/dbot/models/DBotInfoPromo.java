/*
 * Promotion figures read from JSON, with counts as int and amounts as float.
 */
package zenvifen.dbot.models;

public class DBotInfoPromo {
	
	public int punti;
	public float sconto;
	public int nro_buoni;
	public float val_buoni;
	public float val_ricarica;
	public float val_pagamento;
	
	
	
	

}
