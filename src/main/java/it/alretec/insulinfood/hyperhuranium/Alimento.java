/*
 * Holds one food's data: id, description, image number, slider range, three reference quantities,
 * portions and per-100 nutrient values. loadData hands the object to IFDBHelper.getFoodData.
 * getImage turns a reference quantity into a file name and calls loadImage. loadImage looks on
 * external storage first, then in the app assets, decodes or decrypts the stream and can rescale
 * the result. Each per-amount getter scales its stored per-100 value by the amount passed in.
 */
package it.alretec.insulinfood.hyperhuranium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.helpers.IFBitmapsHelper;
import it.alretec.insulinfood.helpers.MathLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Alimento {
	private long mId = -1; // IDENTIFICATIVO DELL'ALIMENTO
	private String mDescrizione; // DESCRIZIONE DELL'ALIMENTO
	/**
	 * Image number used to build image file names. loadImage pads it with zeros to five digits. It
	 * defaults to 0.
	 */
	private int mPresenzaFoto = 0;
	private float mQuantum; // QUANTITA' PER 100GR CORRISPONDENTE AL CARB
 	private float mValMin; // VALORE MINIMO DEL CURSORE
	private float mValMax; // VALORE MASSIMO DEL CURSORE
	/**
	 * Indexed by QT_SMALL, QT_MEDIUM and QT_LARGE. The constructor allocates exactly three slots,
	 * and getImage reads the slot chosen by its index argument.
	 */
	private float[] mQTValues; // VALORI MINIMO, MEDIO E MASSIMO DA SCRIVERE SOPRA LE FOTO
	private String mDescPorzione; // DESCRIZIONE DELLA PORZIONE (ES. "UNA PANNOCCHIA" PER I PISELLI)
	private long mCategoryId; // CATEGORIA MERCEOLOGICA
	private boolean mIsEditable; // SE L'ALIMENTO E'EDITABILE (i cibi dell'utente) ALLORA E' TRUE
	private boolean mPhotoSample; // I CIBI DELL'UTENTE POSSONO AVERE IMMAGINE SAMPLE
	private float mRatio; // RAPPORTO ARROTONDATO TRA QUANTUM E QTA'
	/**
	 * Stays null until setPorzioni is called.
	 */
	private Porzione[] mPorzioni;
	
	// CAMPI RIFERITI A 100GR DI CIBO
	private float mCalorie;
	private float mAlcool;
	private float mProteine;
	private float mLipidi;
	private float mGlicidi;
	private float mAmido;
	private float mGlicSol;
	private float mFibraTot;
	private float mIndiceGlicemico;
	private float mCaricoGlicemico;
	private float mCHOPerIG;
	private float mColesterolo;
	private float mSodio;
	private float mPotassio;
	/**
	 * A negative value marks the figure as missing. getInsLip(float) then returns -1 instead of a
	 * scaled value.
	 */
	private float mInsLip;
	private float mInsCHO;
	
	/**
	 * These constants are the valid indexes into mQTValues for getImage. Any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int QT_SMALL = 0;
	public static final int QT_MEDIUM = 1;
	public static final int QT_LARGE = 2;
	
	/**
	 * mId is left at -1, which both getPreview overloads treat as "no food". In that case they
	 * return null without touching IFBitmapsHelper.
	 */
	public Alimento() {
		mQTValues = new float[3];
		mCategoryId = -1;
		mIsEditable = false;
		mPhotoSample = false;
	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * Attraverso l'ID carico tutti i dati dell'alimento dal DB
	 */
	public void loadData(Context appContext)
	{
		IFDBHelper.getFoodData(appContext, this);
	}
	
	public Bitmap getImage(Context appContext, int pQTN, int pRequestedWidth, int pRequestedHeight) {
		return getImage(appContext, pQTN, pRequestedWidth, pRequestedHeight, true);
	}
	
	/**
	 * Tries the floor of the chosen quantity first and the ceiling only if that yields no bitmap.
	 * For 12.5 it looks up "12" and then "13". For a whole value like 30.0 both attempts look up
	 * "30".
	 */
	public Bitmap getImage(Context appContext, int pQTN, int pRequestedWidth, int pRequestedHeight, boolean keepProps) {
		// carico l'immagine
		String strImgID = Integer.toString(mPresenzaFoto);
		String quantity = Integer.toString((int) Math.floor(mQTValues[pQTN]));
		Bitmap image = loadImage(appContext, strImgID, quantity, pRequestedWidth, pRequestedHeight, keepProps);
		if(image==null) {
			quantity = Integer.toString((int) Math.ceil(mQTValues[pQTN]));
			image = loadImage(appContext, strImgID, quantity, pRequestedWidth, pRequestedHeight, keepProps);
		}
		return image;
	}
	
	/**
	 * Returns null when no source is found or decryption fails. If width and height are both
	 * positive, the bitmap is rescaled before it is returned.
	 */
	private Bitmap loadImage(Context appContext, String strImgID, String quantity, int pRequestedWidth, int pRequestedHeight, boolean keepProps) {
		boolean needToLoad = true;
		boolean isCrypted = true;
		
		Bitmap image = null;
		InputStream inputStream = null;
		// Pads the image number to five digits, so 42 becomes "00042". The quantity is appended
		// with no separator, so quantity "30" gives the name "0004230".
		while(strImgID.length()<5)
			strImgID = '0' + strImgID;
		
		// Used only in the asset path.
		String locale = "it";
				
		File imageFile = null;
		
		// needToLoad is still true here, so external storage is always checked before the assets.
		if(needToLoad) {
			boolean fileFound = true;
			// Imposto la directory SDCard
			imageFile = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/" + strImgID + quantity);
	
			// SE il file esiste creo lo stream e carico l'immagine
			if(imageFile.exists())
			{
				// A file with no extension is read through the decryption path.
				isCrypted = true;
			}
			else {
				imageFile = new File(Environment.getExternalStorageDirectory() + "/InsAndFood/" + strImgID + quantity + ".png");
				if(imageFile.exists()) {
					isCrypted = false;
				} else
					fileFound = false;
			}
			if(fileFound) {
				try {
					// If opening fails, needToLoad stays true and the lookup falls through to the
					// assets.
					inputStream = new FileInputStream(imageFile);
					needToLoad = false;
				} catch (FileNotFoundException e) { }
			}
		}
		
		if(needToLoad)
		{
			try {
				String path = "cryptImages/"+locale+"/selezione/"+strImgID+quantity;
				// isCrypted can only be false when the .png stream opened. So anything found here
				// is always decrypted. A missing asset is swallowed, and null is returned.
				inputStream = appContext.getAssets().open(path);
				needToLoad = false;
			} catch (IOException e) { }
		}
		
		if(!needToLoad) {
			if(isCrypted) {
				try {
					// The finally block closes the stream on both success and failure. On
					// IOException the method returns null before any scaling.
					image = IFBitmapsHelper.decryptImgIS(inputStream);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					try { inputStream.close(); } catch (IOException e) {}
				}

			} else {
				// loadBitmapFromFile opens the file itself.
				try { inputStream.close(); } catch (IOException e) {}
				image = IFBitmapsHelper.loadBitmapFromFile(imageFile);
			}
			
			// When either size is zero or negative, the decoded bitmap is returned at its own
			// size.
			if(pRequestedWidth>0 && pRequestedHeight>0) {
				int xNewSize = pRequestedWidth;
				int yNewSize;
				if(keepProps) {
					// Forces an 11:9 shape, dividing before multiplying. Width 330 gives 330/11*9
					// = 270. If the requested height is 200, the height becomes 200 and the width
					// 200/9*11 = 242. Width 100 gives 81.
					yNewSize = (xNewSize/11*9);
					if(yNewSize>pRequestedHeight) {
						yNewSize = pRequestedHeight;
						xNewSize = (yNewSize/9*11);
					}
				} else {
					// Height follows the decoded image's own aspect ratio, and the requested
					// height is not used. A 400x300 image asked for width 200 has ratio 1.333 and
					// gets height 150.
					int originalWidth = image.getWidth();
					int originalHeight = image.getHeight();
					float aspectRatio = (float) originalWidth / originalHeight;
					yNewSize = Math.round(xNewSize / aspectRatio);
				}
				image = Bitmap.createScaledBitmap(image, xNewSize, yNewSize, true);
			}
		}
		return image;
	}
	
	/**
	 * Checks only the floored quantity. getImage can also fall back to the ceiling.
	 */
	public boolean hasImage(Context appContext, float pQT) {
		String strImgID = Integer.toString(mPresenzaFoto);
		String quantity = Integer.toString((int) Math.floor(pQT));
		return IFBitmapsHelper.hasImage(appContext, strImgID, quantity);
	}
	
	public boolean hasPreview(Context appContext) {
		return IFBitmapsHelper.hasPreview(appContext, mPresenzaFoto);
	}
	
	public Bitmap getPreview(Context appContext) {
		// carico l'immagine
		Bitmap image = null;
		if(mId!=-1)
			image = IFBitmapsHelper.getPreview(appContext, mPresenzaFoto);
		return image;
	}

	public Bitmap getPreview(Context appContext, BitmapCache bmp_cache) {
		// carico l'immagine
		Bitmap image = null;
		if(mId!=-1) {
			// For user foods (see isUtente), IFBitmapsHelper.getPreview is passed true as its
			// no_proportions argument.
			boolean no_proportions = this.isUtente();
			image = IFBitmapsHelper.getPreview(appContext, mPresenzaFoto, bmp_cache, no_proportions);
		}
		return image;
	}
	
	public boolean isUtente() {
		// Ids of 4000000 and above are treated as user foods.
		return (mId>=4000000);
	}
	
	//--------------------------------------------------------------------------------------------------
	public long getId() {
		return mId;
	}
	public void setId(long mId) {
		this.mId = mId;
	}
	public String getDescrizione() {
		return mDescrizione;
	}
	public void setDescrizione(String mDescrizione) {
		this.mDescrizione = mDescrizione;
	}
	public int getPresenzaFoto() {
		return mPresenzaFoto;
	}
	public void setPresenzaFoto(int mPresenzaFoto) {
		this.mPresenzaFoto = mPresenzaFoto;
	}
	public float getQuantum() {
		return mQuantum;
	}
	public void setQuantum(float mQuantum) {
		this.mQuantum = mQuantum;
	}
	public float getValMin() {
		return mValMin;
	}
	public void setValMin(float mValMin) {
		this.mValMin = mValMin;
	}
	public float getValMax() {
		return mValMax;
	}
	public void setValMax(float mValMax) {
		this.mValMax = mValMax;
	}
	/**
	 * Returns the internal array itself, so changes made by the caller alter this food's reference
	 * quantities.
	 */
	public float[] getQTValues() {
		return mQTValues;
	}
	public void setQTValues(float[] pQTValues) {
		// The array passed in is stored as is. getImage assumes it has at least three entries.
		mQTValues = pQTValues;
	}
	public String getDescPorzione() {
		return mDescPorzione;
	}
	public void setDescPorzione(String mDescPorzione) {
		this.mDescPorzione = mDescPorzione;
	}
	public long getCategoryId() {
		return mCategoryId;
	}
	public void setCategoryId(long pCategoryId) {
		this.mCategoryId = pCategoryId;
	}
	public boolean isEditable() {
		return mIsEditable;
	}
	public void setIsEditable(boolean mIsEditable) {
		this.mIsEditable = mIsEditable;
	}
	public boolean isPhotoSample() {
		return mPhotoSample;
	}
	public void setPhotoSample(boolean pPhotoSample) {
		this.mPhotoSample = pPhotoSample;
	}
	
	public Porzione[] getPorzioni() {
		return mPorzioni;
	}
	public void setPorzioni(Porzione[] pPorzioni) {
		this.mPorzioni = pPorzioni;
	}
	
	public float getRatio() {
		return mRatio;
	}
	public void setRatio(float pRatio) {
		this.mRatio = pRatio;
	}

	public float getCalorie() {
		return mCalorie;
	}
	public float getCalorie(float pCarb) {
		// Every per-amount getter divides by 100, multiplies by the stored value and passes the
		// result to MathLib.roundFloat with precision 2. With mCalorie 350 and pCarb 40, the raw
		// value is 40 / 100 * 350 = 140.
		return MathLib.roundFloat(pCarb / 100f * mCalorie,2);
	}
	public void setCalorie(float mCalorie) {
		this.mCalorie = mCalorie;
	}

	
	public float getAlcool() {
		return mAlcool;
	}
	public float getAlcool(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mAlcool,2);
	}
	public void setAlcool(float mAlcool) {
		this.mAlcool = mAlcool;
	}
	
	
	public float getProteine() {
		return mProteine;
	}
	public float getProteine(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mProteine,2);
	}
	public void setProteine(float mProteine) {
		this.mProteine = mProteine;
	}
	
	
	public float getLipidi() {
		return mLipidi;
	}
	public float getLipidi(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mLipidi,2);
	}
	public void setLipidi(float mLipidi) {
		this.mLipidi = mLipidi;
	}
	
	
	public float getGlicidi() {
		return mGlicidi;
	}
	public float getGlicidi(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mGlicidi,2);
	}
	public void setGlicidi(float mGlicidi) {
		this.mGlicidi = mGlicidi;
	}
	
	
	public float getAmido() {
		return mAmido;
	}
	public float getAmido(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mAmido,2);
	}
	public void setAmido(float mAmido) {
		this.mAmido = mAmido;
	}
	
	
	public float getGlicSol() {
		return mGlicSol;
	}
	public float getGlicSol(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mGlicSol,2);
	}
	public void setGlicSol(float mGlicSolubili) {
		this.mGlicSol = mGlicSolubili;
	}
	
	
	public float getFibraTot() {
		return mFibraTot;
	}
	public float getFibraTot(float pCarb) {
		// Fibre alone is rounded with precision 3 instead of 2.
		return MathLib.roundFloat(pCarb / 100f * mFibraTot,3);
	}
	public void setFibraTot(float mFibraTot) {
		this.mFibraTot = mFibraTot;
	}

	
	/**
	 * The glycaemic index and getCHOPerIG have no per-amount variant because they are not scaled
	 * by quantity.
	 */
	public float getIndiceGlicemico() {
		return mIndiceGlicemico;
	}
	public void setIndiceGlicemico(float mIndiceGlicemico) {
		this.mIndiceGlicemico = mIndiceGlicemico;
	}

	
	public float getCaricoGlicemico() {
		return mCaricoGlicemico;
	}
	public float getCaricoGlicemico(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mCaricoGlicemico,2);
	}
	public void setCaricoGlicemico(float mCaricoGlicemico) {
		this.mCaricoGlicemico = mCaricoGlicemico;
	}

	
	public float getCHOPerIG() {
		return mCHOPerIG;
	}
	public void setCHOPerIG(float mCHOPerIG) {
		this.mCHOPerIG = mCHOPerIG;
	}

	
	public float getColesterolo() {
		return mColesterolo;
	}
	public float getColesterolo(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mColesterolo,2);
	}
	public void setColesterolo(float colesterolo) {
		this.mColesterolo = colesterolo;
	}

	
	public float getSodio() {
		return mSodio;
	}
	public float getSodio(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mSodio,2);
	}
	public void setSodio(float sodio) {
		this.mSodio = sodio;
	}

	
	public float getPotassio() {
		return mPotassio;
	}
	public float getPotassio(float pCarb) {
		return MathLib.roundFloat(pCarb / 100f * mPotassio,2);
	}
	public void setPotassio(float potassio) {
		this.mPotassio = potassio;
	}

	
	public float getInsLip() {
		return mInsLip;
	}
	public float getInsLip(float pCarb) {
		// A negative stored value gives -1 whatever the amount. Otherwise the value is scaled like
		// the other nutrients, so 0 stays 0.
		return (mInsLip<0 ? -1 : MathLib.roundFloat(pCarb / 100f * mInsLip,2));
	}
	public void setInsLip(float pIns) {
		this.mInsLip = pIns;
	}

	
	public float getInsCHO() {
		return mInsCHO;
	}
	public float getInsCHO(float pCarb) {
		// Same -1 rule as getInsLip. Callers must check for -1 before using the result as an
		// amount.
		return (mInsCHO<0 ? -1 : MathLib.roundFloat(pCarb / 100f * mInsCHO,2));
	}
	public void setInsCHO(float pIns) {
		this.mInsCHO = pIns;
	}
}
