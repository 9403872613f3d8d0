/*
 * Public-field data holder with a long id, two ints, description and weight.
 */
package it.alretec.insulinfood.hyperhuranium;

public class Porzione {
	public long mIdAlim;
	public int mSeq;
	public int mDescQt;
	public String mDesc;
	public float mWeight;
}
