/*
 * Holds one diary row: a date-time, a quantity, two insulin values and a custom flag. The food's
 * id, description, glicidi and utente flag are kept in an Alimento created in the constructor. The
 * food getters and setters here forward to that Alimento, so it always exists and they never see a
 * null Alimento.
 */
package it.alretec.insulinfood.hyperhuranium;

import java.util.Calendar;

public class DiarioDatiEntry {
	/**
	 * -1 until setId is called.
	 */
	public long mId = -1;
	/**
	 * Stays null until setDataOra is called. The getter returns this same Calendar object, so
	 * changes the caller makes to it show here.
	 */
	private Calendar mDataOra;
	private Alimento mAlimento;
	private float mQt;
	/**
	 * Both insulin values start at -1f and keep it until their setters are called.
	 */
	private float mInsLip = -1f;
	private float mInsCho = -1f;
	private boolean mIsCustom = false;

	public DiarioDatiEntry() {
		mAlimento = new Alimento();
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public Calendar getDataOra() {
		return mDataOra;
	}

	public void setDataOra(Calendar dataOra) {
		this.mDataOra = dataOra;
	}

	public long getAlimentoId() {
		return mAlimento.getId();
	}

	public void setAlimentoId(long alimentoId) {
		this.mAlimento.setId(alimentoId);
	}

	public float getQt() {
		return mQt;
	}

	public void setQt(float qt) {
		this.mQt = qt;
	}

	public void setDescrizione(String desc) {
		mAlimento.setDescrizione(desc);
	}

	public String getDescrizione() {
		return mAlimento.getDescrizione();
	}

	public float getGlicidi() {
		return mAlimento.getGlicidi();
	}

	/**
	 * Forwards the given quantity to Alimento.getGlicidi, so mQt is not used in this call.
	 */
	public float getGlicidi(float qt) {
		return mAlimento.getGlicidi(qt);
	}

	public void setGlicidi(float glicidi) {
		mAlimento.setGlicidi(glicidi);
	}

	public float getInsCho() {
		return mInsCho;
	}

	public void setInsCho(float mInsCho) {
		this.mInsCho = mInsCho;
	}

	public float getInsLip() {
		return mInsLip;
	}

	public void setInsLip(float mInsLip) {
		this.mInsLip = mInsLip;
	}

	public boolean isUtente() {
		return mAlimento.isUtente();
	}

	public boolean isCustom() {
		return mIsCustom;
	}

	public void setIsCustom(boolean mIsCustom) {
		this.mIsCustom = mIsCustom;
	}
}
