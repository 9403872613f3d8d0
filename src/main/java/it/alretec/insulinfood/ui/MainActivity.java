/*
 * Runs the app's main screen: five bottom-bar buttons each swap a new fragment into the container
 * and reconfigure the title bar, and the activity also serves as the listener for those fragments.
 * Image requests from the add-food tab create a target file, remember its path in
 * mCurrentPhotoPath, and the result handler decodes, crops, rotates and re-saves that image before
 * deleting the file and passing the bitmap back. Voice recognition results are forwarded to the
 * current list fragment. On each start the user may be asked to erase the diary, unless
 * mCheckDiario was cleared just before opening one of this app's own screens. Account checks show
 * a blocking dialog, reroute to authentication, or request phone-state and account permissions.
 */
package it.alretec.insulinfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.helpers.DebugLogger;
import it.alretec.insulinfood.helpers.IFBitmapsHelper;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.threads.CheckAndSyncThread;
import it.alretec.insulinfood.threads.OnCheckAndSyncThreadListener;
import it.alretec.insulinfood.ui.addFood.AddFoodFragment;
import it.alretec.insulinfood.ui.addFood.OnAddFoodListener;
import it.alretec.insulinfood.ui.dialogs.AskPermissionFragmentDialog;
import it.alretec.insulinfood.ui.dialogs.AskPermissionFragmentDialogListener;
import it.alretec.insulinfood.ui.foodList.FavouritesFragment;
import it.alretec.insulinfood.ui.foodList.FoodListFragment;
import it.alretec.insulinfood.ui.foodList.OnFoodSearchFragmentListener;
import it.alretec.insulinfood.ui.foodList.SearchFragment;
import it.alretec.insulinfood.ui.foodList.UserFoodsFragment;
import it.alretec.insulinfood.ui.log.LogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends InsFoodActivity implements OnFoodSearchFragmentListener,
															 OnAddFoodListener,
															 AskPermissionFragmentDialogListener {

    /**
     * Indexed by the BUTTON_* constants, so the order must match those indices;
     * BUTTON_DRAWABLES_SELECTED follows the same order.
     */
    private static final int[] BUTTON_DRAWABLES = {
            R.drawable.cerca_button_selector,
            R.drawable.preferiti_button_selector,
            R.drawable.aggiunti_button_selector,
            R.drawable.aggiungi_button_selector,
            R.drawable.diario_button_selector
    };

    private static final int[] BUTTON_DRAWABLES_SELECTED = {
            R.drawable.cerca_selected,
            R.drawable.preferiti_selected,
            R.drawable.aggiunti_selected,
            R.drawable.aggiungi_selected,
            R.drawable.diario_selected
    };

    /**
     * Both image codes share one branch in onActivityResult; the gallery code also marks the
     * picker's crop request.
     */
    private static final int GET_IMAGE_FROM_GALLERY_REQUEST_CODE = 234;
    private static final int GET_IMAGE_FROM_CAMERA_REQUEST_CODE = 235;

    /**
     * Public, and handled in onActivityResult by passing the first recognised phrase to the
     * current list fragment.
     */
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 500;

    /**
     * Tab indices index mButtons, both drawable arrays and the main_activity_titles string array,
     * and setFragment compares them to choose the slide direction, so their order is the bar's
     * left-to-right order.
     */
    private static final int BUTTON_CERCA = 0;
    private static final int BUTTON_PREFERITI = 1;
    private static final int BUTTON_AGGIUNTI = 2;
    private static final int BUTTON_AGGIUNGI = 3;
    private static final int BUTTON_DIARIO = 4;
    
    /**
     * -1 means no tab has been shown yet, so setFragment has no previous button to restore.
     */
    private int mSelectedBtn = -1;
    private Button[] mButtons = new Button[5];
    private Fragment mFragment;

    /**
     * When true, onStart offers to erase the diary; handlers that open another screen of this app
     * set it false so coming back skips the prompt, and onStart sets it true again.
     */
    private boolean mCheckDiario = true;

	private AlertDialog mAlertDialog;

	private AskPermissionFragmentDialog mPermissionDialog;

	/**
	 * Path of the file prepared for the image; saved in the instance state because the activity
	 * can be recreated while the camera or picker is open.
	 */
	private String mCurrentPhotoPath;
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	/**
	 * Non-null while the blocked-user dialog is up; checkUserBlocked uses this to avoid showing it
	 * twice and to dismiss it.
	 */
	private AlertDialog mUserBlockedAlertDialog;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // bottoni
        mButtons[BUTTON_CERCA] = (Button) findViewById(R.id.search_btn);
        mButtons[BUTTON_PREFERITI] = (Button) findViewById(R.id.bookmarks_btn);
        mButtons[BUTTON_AGGIUNTI] = (Button) findViewById(R.id.added_btn);
        mButtons[BUTTON_AGGIUNGI] = (Button) findViewById(R.id.add_btn);
        mButtons[BUTTON_DIARIO] = (Button) findViewById(R.id.log_btn);
        // The loop variable is copied into a final local because the anonymous listener captures
        // it.
        for (int i = 0; i < 5; i++) {
            final int index = i;
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// Tapping the tab already shown does nothing, so its fragment is not rebuilt.
					if (mSelectedBtn != index) {
                        setFragment(index, true);
                    }
                }
            });
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A fresh start picks the first tab from the bookmarks-on-start preference; a restore
        // rebuilds the saved tab, replacing whatever fragment the fragment manager restored.
        if (savedInstanceState == null) {
            if (prefs.getBoolean("key_prefs_bookmarks_on_start", false)) {
                setFragment(BUTTON_PREFERITI, false);
            } else {
                setFragment(BUTTON_CERCA, false);
            }
        } else {
            mSelectedBtn = savedInstanceState.getInt("selected_btn");
            mCheckDiario = savedInstanceState.getBoolean("check_diario");
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");
            setFragment(mSelectedBtn, false);
        }

		// The first check only reads the stored login state; the background thread then syncs and
		// checks again.
		checkUserBlocked(false);
		// SplashActivity sets this flag, and checkUserBlocked(true) clears it, so the network sync
		// runs once per pass through the splash screen and not on every recreation.
		if (IFHelper.checkParseSync) {
			Log.d("ThisApp", "checkParseSync");
			new Thread(new Runnable() {
				@Override
				public void run() {
					checkUserBlocked(true);
				}
			}).start();
		}

		// The album directory factory is chosen by API level and used later by getAlbumDir.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		else
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();

		// A logged-in user without the phone-state and accounts permissions gets an explanation
		// dialog first; its read callback starts the request.
		Login login = Login.getInstance(getApplicationContext());
		if (login.isUserLogged()) {
			if (!checkReadPhoneStateGetAccountsPermission()) {
				showAskPermissionDialog();
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A positive value marks a pending sync; -1 is the default and means none.
		int monthsToSync = prefs.getInt("key_months_to_sync", -1);
		if(monthsToSync > 0) {
			Log.d("ThisApp", "KEY_MONTHS_TO_SYNC > 0");
			// The shared syncThreadRunning flag keeps a second sync thread from starting on each
			// resume.
			if(!IFHelper.syncThreadRunning) {
				new CheckAndSyncThread(getApplicationContext(), new OnCheckAndSyncThreadListener() {
					@Override
					public void onSyncEnded(int response) {
						DebugLogger dl = DebugLogger.getInstance(getApplicationContext());
						switch (response) {
							// Only response 1 clears the pending value; on -1 or -2 it stays
							// positive, so the next onResume tries again, and other responses are
							// ignored.
							case 1:
								dl.appendToLog(1, "In app buy onInAppBuyedEnded TRANSACTION_ACCEPTED");
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("key_months_to_sync", -1);
								editor.commit();
								break;
							case -2:
							case -1:
								dl.appendToLog(1, "In app buy onInAppBuyedEnded TRANSACTION_ERROR");
								break;
						}
					}
				}).start();
			}
		}
	}

	/**
	 * With resync true it syncs the login first and, when the product is no longer activated,
	 * replaces the task with AuthenticationActivity and skips the blocked check; otherwise it
	 * shows the blocked dialog once while the user is inactive and dismisses it when the user is
	 * active again.
	 */
	private void checkUserBlocked(boolean resync) {
		Login login = Login.getInstance(getApplicationContext());
		if (resync) {
			IFHelper.checkParseSync = false;
			login.sync(getApplicationContext());
			if (!login.isProductActivated()) {
				int flags = IFHelper.getClearHistoryFlags();
				Intent intent = new Intent(MainActivity.this, AuthenticationActivity.class);
				intent.setFlags(flags);
				startActivity(intent);
				return;
			}
		}
		if (!login.isActive()) {
			if (mUserBlockedAlertDialog == null) {
				showUserIsBlocked();
			}
		} else {
			if (mUserBlockedAlertDialog != null) {
				mUserBlockedAlertDialog.dismiss();
				mUserBlockedAlertDialog = null;
			}
		}
	}

	/**
	 * Restores the previous button's look, highlights the new one, rebuilds the bar and creates a
	 * new fragment for tabIndex; when animated, the slide direction compares tabIndex with the
	 * index of the tab being left.
	 */
	private void setFragment(int tabIndex, boolean animated) {
        int lastTabIndex = -1;
        if (animated) {
            // List tabs pass their tab index as the "type" argument below, and getType is used as
            // the index being left; any fragment that is neither a list nor AddFoodFragment is
            // treated as the diary.
            if (mFragment instanceof FoodListFragment) {
                lastTabIndex = ((FoodListFragment)mFragment).getType();
            } else if (mFragment instanceof AddFoodFragment) {
                lastTabIndex = BUTTON_AGGIUNGI;
            } else {
                lastTabIndex = BUTTON_DIARIO;
            }
        }
        if (mSelectedBtn >= 0) {
            mButtons[mSelectedBtn].setCompoundDrawablesWithIntrinsicBounds(0, getBarButtonDrawable(mSelectedBtn, false), 0, 0);
            mButtons[mSelectedBtn].setTextColor(getResources().getColor(R.color.default_text_color));

        }
        mSelectedBtn = tabIndex;
        mButtons[mSelectedBtn].setCompoundDrawablesWithIntrinsicBounds(0, getBarButtonDrawable(mSelectedBtn, true), 0, 0);
        mButtons[mSelectedBtn].setTextColor(getResources().getColor(R.color.default_text_color_selected));
        // Clears the previous tab's bar buttons before this tab sets its own.
        resetBar();
        // The title is looked up by tab index, so main_activity_titles must keep the tab order.
        setBarTitle(getResources().getStringArray(R.array.main_activity_titles)[mSelectedBtn]);
        switch (tabIndex) {
            case BUTTON_CERCA:
            case BUTTON_PREFERITI:
            case BUTTON_AGGIUNTI:
                switch (tabIndex) {
                    case BUTTON_CERCA:
                        setBarRightButtonIcon(R.drawable.impostazioni);
                        setBarRightButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCheckDiario = false;
                                startActivity(new Intent(MainActivity.this, PrefsActivity.class));
                            }
                        });
                        mFragment = new SearchFragment();
                        break;
                    case BUTTON_PREFERITI:
                        setBarLeftButtonIcon(R.drawable.impostazioni);
                        setBarLeftButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCheckDiario = false;
                                startActivity(new Intent(MainActivity.this, PrefsActivity.class));
                            }
                        });
                        setBarRightText(getString(R.string.modify));
                        setBarRightTextListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((FoodListFragment)mFragment).switchRemoveMode();
                            }
                        });
                        mFragment = new FavouritesFragment();
                        break;
                    case BUTTON_AGGIUNTI:
                        setBarLeftButtonIcon(R.drawable.impostazioni);
                        setBarLeftButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mCheckDiario = false;
                                startActivity(new Intent(MainActivity.this, PrefsActivity.class));
                            }
                        });
                        setBarRightText(getString(R.string.modify));
                        setBarRightTextListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((FoodListFragment)mFragment).switchRemoveMode();
                            }
                        });
                        mFragment = new UserFoodsFragment();
                        break;
                }
                ((FoodListFragment)mFragment).setListener(this);
                Bundle args = new Bundle();
                args.putInt("type", tabIndex);
                mFragment.setArguments(args);
                break;
            case BUTTON_AGGIUNGI:
                setBarRightText(getString(R.string.save));
                setBarRightTextListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AddFoodFragment)mFragment).onSaveButton();
                    }
                });
                mFragment = new AddFoodFragment();
                ((AddFoodFragment)mFragment).setListener(MainActivity.this);
                break;
            case BUTTON_DIARIO:
                setBarLeftText(getString(R.string.delete));
                setBarLeftTextListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LogFragment)mFragment).eraseLog();
                    }
                });
                setBarRightText(getString(R.string.modify));
                setBarRightTextListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LogFragment)mFragment).switchRemoveMode();
                    }
                });
                mFragment = new LogFragment();
                break;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animated) {
            int in;
            int out;
            // Moving right slides in from the right: from favourites (1) to diary (4) gives 4 > 1;
            // saving a food goes from add (3) to added foods (2), so it slides in from the left.
            if (tabIndex > lastTabIndex) {
                in = R.anim.enter_from_right;
                out = R.anim.exit_to_left;
            } else {
                in = R.anim.enter_from_left;
                out = R.anim.exit_to_right;
            }
            ft.setCustomAnimations(in, out);
        }
        // Replace removes the old fragment, so only one tab fragment is ever in the container.
        ft.replace(R.id.container, mFragment);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the home screen, unless a handler cleared
        // the flag first.
        if (mCheckDiario) {
            checkDiario();
        }
        mCheckDiario = true;
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back on restore.
		outState.putInt("selected_btn", mSelectedBtn);
        outState.putBoolean("check_diario", mCheckDiario);
        outState.putString("photo_path", mCurrentPhotoPath);
		super.onSaveInstanceState(outState);
	}

	private int getBarButtonDrawable(int index, boolean isSelected) {
        return isSelected ? BUTTON_DRAWABLES_SELECTED[index] : BUTTON_DRAWABLES[index];
    }

    @Override
    public void onFoodSearchItemClick(long id) {
        mCheckDiario = false;
        Intent intent = new Intent(MainActivity.this, FoodActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);

    }

    @Override
	public void onGetImage(int source) {
		mCheckDiario = false;
		switch(source) {
		case 0:
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			try {
				File f = setUpPhotoFile();
				mCurrentPhotoPath = f.getAbsolutePath();
				photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			} catch (IOException e) {
				e.printStackTrace();
				mCurrentPhotoPath = null;
			}
			photoPickerIntent.setType("image/*");
			photoPickerIntent.putExtra("crop", "true");

			photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(photoPickerIntent, GET_IMAGE_FROM_GALLERY_REQUEST_CODE);
			break;
		default:
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				File f = setUpPhotoFile();
				mCurrentPhotoPath = f.getAbsolutePath();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			} catch (IOException e) {
				e.printStackTrace();
				mCurrentPhotoPath = null;
			}
			startActivityForResult(intent, GET_IMAGE_FROM_CAMERA_REQUEST_CODE);
			break;
		}
	}

	private String getAlbumName() {
		return "InsFood";
	}

	/**
	 * Returns null when external storage is not mounted or the folder can neither be created nor
	 * found; mkdirs also returns false when the folder already exists, which the exists check
	 * tells apart.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						storageDir = null;
					}
				}
			}

		}

		return storageDir;
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File albumF = getAlbumDir();
		File imageF = File.createTempFile(imageFileName, ".jpg", albumF);
		return imageF;
	}

	private File setUpPhotoFile() throws IOException {
		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();
		return f;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case GET_IMAGE_FROM_CAMERA_REQUEST_CODE:
			case GET_IMAGE_FROM_GALLERY_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					Bitmap bm = null;
					if (mCurrentPhotoPath != null) {
						bm = decodeFile(mCurrentPhotoPath);
						if (bm != null) {
							bm = IFBitmapsHelper.cropBitmapRespectRatio(bm, 660);
							try {
								// The EXIF data is read from the source file, so this must run
								// before that file is deleted; if reading fails, the bitmap keeps
								// its current orientation.
								bm = correctOrientation(mCurrentPhotoPath, bm);
							} catch (IOException e) {
							}
							File file = IFBitmapsHelper.saveTempBitmap(0, bm);
							if (mCurrentPhotoPath != null) {
								File oldFile = new File(mCurrentPhotoPath);
								if (oldFile.exists()) {
									oldFile.delete();
									mCurrentPhotoPath = null;
								}
							}
							// The image is only delivered if the add-food tab is still shown and
							// the temp copy was saved.
							if (mFragment instanceof AddFoodFragment) {
								if (file != null) {
									((AddFoodFragment) mFragment).setImage(bm);
								}
							}
						}
					}
				} else if (mCurrentPhotoPath != null) {
					// Nothing was taken: the empty file made for the photo goes.
					new File(mCurrentPhotoPath).delete();
					mCurrentPhotoPath = null;
				}
				break;
			case VOICE_RECOGNITION_REQUEST_CODE:
				// a cancelled recognition may return no data
				if (mFragment instanceof FoodListFragment && intent != null) {
					ArrayList<String> matches = intent.getStringArrayListExtra(
							RecognizerIntent.EXTRA_RESULTS);
					// Up to five results are requested, and the first is taken as the best match.
					if(matches != null && matches.size() > 0){
						String voice = matches.get(0);
						((FoodListFragment)mFragment).onVoiceRecognitionText(voice);
					}
				}
				break;
		}
	}

	/**
	 * Rotates by 90, 180 or 270 degrees when EXIF says so, returning a new bitmap and recycling
	 * the one passed in, so callers must use only the return value; any other orientation returns
	 * bm unchanged.
	 */
	public Bitmap correctOrientation(String photoPath, Bitmap bm) throws IOException {
		// Correct orientation on some Android devices:
		Bitmap rotatedBitmap;
		ExifInterface exif = new ExifInterface(photoPath);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Matrix m = new Matrix();

		if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			m.postRotate(180);
			Log.e("in orientation",""+orientation);
			rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			bm.recycle();
			System.gc();
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			m.postRotate(90);
			Log.e("in orientation",""+orientation);
			rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			bm.recycle();
			System.gc();
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			m.postRotate(270);
			Log.e("in orientation",""+orientation);
			rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
			bm.recycle();
			System.gc();
		} else {
			rotatedBitmap = bm;
		}

		return rotatedBitmap;
	}

	/**
	 * A bounds-only first pass reads the size, then the sample size doubles while both halved
	 * sides stay at least 256: 3264x2448 halves to 1632x1224, 816x612 and 408x306, stops because
	 * 204 < 256, and decodes with scale 8. Any exception or unreadable file gives null.
	 */
	public Bitmap decodeFile(String path) {
		Bitmap bitmap = null;
		if (path != null) {
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, o);
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				while (true) {
					if (width_tmp / 2 < 256 || height_tmp / 2 < 256) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(path, o2);
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	@Override
    public void onSavedFood() {
        setFragment(BUTTON_AGGIUNTI, true);
    }

    private void checkDiario() {
        // Prompts only when the diary has entries and no prompt is already open.
        if (!IFDBHelper.isDiarioEmpty(getApplicationContext())) {
            if (mAlertDialog == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.alert));
                alertDialogBuilder.setMessage(R.string.dialog_erase_diario);
                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Erasing the diary refreshes the list only if the diary tab is the one
                        // shown.
                        IFDBHelper.eraseDiario(getApplicationContext());
                        if (mSelectedBtn == BUTTON_DIARIO) {
                            ((LogFragment)mFragment).updateList();
                        }
                        // Both buttons clear the field so a later start can show the prompt again.
                        mAlertDialog = null;
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mAlertDialog = null;
                        dialog.dismiss();
                    }
                });
                mAlertDialog = alertDialogBuilder.create();
                mAlertDialog.show();
            }
        }
    }

	private void showUserIsBlocked() {
		// Posted to the UI thread because the sync thread in onCreate can reach this through
		// checkUserBlocked.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setTitle(getString(R.string.alert));
				alertDialogBuilder.setMessage(R.string.user_blocked);
				// It cannot be cancelled; its only button closes the activity.
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				mUserBlockedAlertDialog = alertDialogBuilder.create();
				mUserBlockedAlertDialog.show();
			}
		});
	}

	@Override
	public void onFoodSearchVoiceRecogRequest() {
		// The recognizer is another screen, so returning from it must not trigger the diary
		// prompt.
		mCheckDiario = false;
		// Fire an intent to start the speech recognition activity.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	private void showAskPermissionDialog() {
		// The dialog cannot be cancelled, so the user must read it; its callback
		// onAskPermissionMessageRead starts the permission request.
		mPermissionDialog = AskPermissionFragmentDialog.newInstance(0);
		mPermissionDialog.setListener(this);
		mPermissionDialog.setCancelable(false);
		mPermissionDialog.show(getSupportFragmentManager(), "ask_permission_dialog");
	}

	@Override
	public void onAskPermissionMessageRead() {
		requestReadPhoneStateGetAccounts();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0: {
				// Every requested permission must be granted, else the activity closes; an empty
				// result array leaves the flag true and counts as granted.
				boolean permissiongGranted = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissiongGranted = false;
						break;
					}
				}
				if (permissiongGranted) {
					IFHelper.setIMEI(this);
				} else {
					finish();
				}
			}
			break;
		}
	}
}
