/*
 * The vault's home screen: it sizes a ring of feature buttons from the screen width and sends each
 * finished button ripple through a runtime permission check. Once permission is granted, it opens
 * the browser, app lock or settings activity, or swaps a locker fragment into MainActivity's
 * frame. It reads and writes many of MainActivity's static views, preferences and its current
 * activity, so those must be set before this fragment's view is created. onCreateView builds one
 * permissions array and one helper builder, and every button handler shares them. A preference
 * flag makes the info dialog appear by itself only on first launch.
 */
package ph.zennolix.calculatorvault.document;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ph.zennolix.calculatorvault.AppHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.StorageUtils;
import ph.zennolix.calculatorvault.activity.BrowserActivity;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.SettingActivity;
import ph.zennolix.calculatorvault.applock.Activity_Applist;
import ph.zennolix.calculatorvault.permissions.PermissionCallback;
import ph.zennolix.calculatorvault.permissions.PermissionHelper;
import ph.zennolix.calculatorvault.widget.CircularLayout;
import ph.zennolix.calculatorvault.widget.RippleView;

/**
 * Registers itself as the ripple-complete listener of every button layout, so a single switch on
 * view id in onRippleComplete handles all navigation.
 */
public class HomeFragment extends Fragment implements RippleView.RippleCompleteListener {
    /**
     * Static, so it outlives any one fragment instance and holds the host activity of whichever
     * HomeFragment view was created most recently.
     */
    public static Activity activity;
    /**
     * Public static MIME pattern that matches any image type.
     */
    public static String imageMimeType = "image/*";
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    ActivityManager activityManager;
    RippleView appLockLayout;
    RippleView browserLayout;
    RippleView documentsLayout;
    RippleView settingsLayout;
    SharedPreferences.Editor prefsEditor;
    CircularLayout circularLayout;
    RelativeLayout buttonsLayout;
    String[] permissions;
    /**
     * Carries the dialog titles passed with every PermissionHelper.check call; built once in
     * onCreateView and reused by all buttons.
     */
    PermissionHelper.PermissionBuilder permissionHelper;
    ImageView imagesIcon;
    ImageView browserIcon;
    ImageView notesIcon;
    ImageView appLockIcon;
    ImageView settingsIcon;
    ImageView documentsIcon;
    ImageView videoIcon;
    ImageView audioIcon;
    ImageView infoIcon;
    RippleView imagesLayout;
    RippleView videoLayout;
    RippleView notesLayout;
    RippleView audioLayout;
    /**
     * Used twice per button: as the rationale given to PermissionHelper.check and as the toast
     * text when permissions are denied, for every feature including browser, app lock and
     * settings.
     */
    String storageMessage = "We Need Storage & Camera Permissions to access your photos to make Slideshow Video!";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // attaching here too would add it twice.
        View v = inflater.inflate(R.layout.home_frags, container, false);
        // keep the screen on while the vault home is shown
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // From API 33 read storage is never granted, so the set holds the media permissions that
        // replace it; above API 29 it holds only read storage and camera; API 29 and below also
        // include write storage. The same array guards every button, so a change here changes what
        // each feature asks for.
        if (Build.VERSION.SDK_INT >= 33) {
            this.permissions = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                    "android.permission.READ_MEDIA_AUDIO", "android.permission.CAMERA"};
        } else if (Build.VERSION.SDK_INT > 29) {
            this.permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"

            };
        } else {
            this.permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"

            };
        }

        // Only the titles are set, so any other dialog behaviour comes from the builder's own
        // defaults.
        permissionHelper = new PermissionHelper.PermissionBuilder().setInfoTitle

                ("Info")
                .setWarningTitle

                        ("Warning");
        // These are static views owned by MainActivity, so they must already exist; the home
        // screen hides the header, the alternate toolbar and the add-note bar and shows only the
        // main toolbar.
        MainActivity.headerLayout.setVisibility(View.GONE);
        MainActivity.toolLayout.setVisibility(View.VISIBLE);
        MainActivity.htoolLayout.setVisibility(View.GONE);
        MainActivity.addNoteLayout.setVisibility(View.GONE);
        MainActivity.setTitleText("Vault Home");

        // Worked example: on a 1080 px wide screen where dpToPx(24) returns 72, circleWidth is
        // 1008 and each icon is 1008 / 4 = 252 px square.
        int width = AppHelper.getScreenWidth();
        int circleWidth = width - AppHelper.dpToPx(24);
        int iconWidth = circleWidth / 4;

        // Must run before the sizing below, because every view field is null until bindViews fills
        // it.
        bindViews(v);

        ViewGroup.LayoutParams layoutParams;
        // A single LayoutParams object is taken from appLockIcon, resized, then set on seven other
        // icons, so all eight share the same instance and a later change to one icon's params
        // changes them all. infoIcon is not included and keeps its layout-file size.
        layoutParams = appLockIcon.getLayoutParams();
        layoutParams.height = iconWidth;
        layoutParams.width = iconWidth;
        appLockIcon.setLayoutParams(layoutParams);

        imagesIcon.setLayoutParams(layoutParams);
        browserIcon.setLayoutParams(layoutParams);
        notesIcon.setLayoutParams(layoutParams);
        settingsIcon.setLayoutParams(layoutParams);
        documentsIcon.setLayoutParams(layoutParams);
        videoIcon.setLayoutParams(layoutParams);
        audioIcon.setLayoutParams(layoutParams);

        // The button container is a square as wide as the screen, centred in its parent.
        RelativeLayout.LayoutParams buttonsLayoutParams = new RelativeLayout.LayoutParams(width, width);
        buttonsLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        // One params object is shared by the seven ripple layouts below; settingsLayout is not
        // given it and keeps its size from the layout file.
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
        // The circle is 24 dp narrower than the button container and centred, which leaves 12 dp
        // on each side (1008 px inside 1080 px in the example above).
        RelativeLayout.LayoutParams circLayoutParams = new RelativeLayout.LayoutParams(circleWidth, circleWidth);
        circLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        circularLayout.setLayoutParams(circLayoutParams);

        // Overwrites the static host reference each time this view is created.
        activity = getActivity();
        // An editor is opened here, but nothing is written through it in this class; the
        // first-launch flag goes through MainActivity.prefsEditor instead.
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The services are taken from MainActivity.getCurrentActivity() rather than from this
        // fragment's own activity.
        powerManager = ((PowerManager) MainActivity.getCurrentActivity().getSystemService(Context.POWER_SERVICE));
        telephonyManager = ((TelephonyManager) MainActivity.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE));
        activityManager = (ActivityManager) MainActivity.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE);

        imagesLayout.setLayoutParams(layoutParams1);
        videoLayout.setLayoutParams(layoutParams1);
        notesLayout.setLayoutParams(layoutParams1);
        audioLayout.setLayoutParams(layoutParams1);
        appLockLayout.setLayoutParams(layoutParams1);
        browserLayout.setLayoutParams(layoutParams1);
        documentsLayout.setLayoutParams(layoutParams1);
        // Every ripple layout reports to this fragment, and onRippleComplete tells them apart by
        // their view ids.
        browserLayout.setOnRippleCompleteListener(this);
        documentsLayout.setOnRippleCompleteListener(this);
        imagesLayout.setOnRippleCompleteListener(this);
        videoLayout.setOnRippleCompleteListener(this);
        notesLayout.setOnRippleCompleteListener(this);
        audioLayout.setOnRippleCompleteListener(this);
        appLockLayout.setOnRippleCompleteListener(this);
        settingsLayout.setOnRippleCompleteListener(this);


        // The info icon uses a plain click listener, not a ripple, so it can reopen the dialog at
        // any time without regard to the first-launch flag.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportantDialog();
            }
        });


        // These metrics are read from the default display of the host window and are written to
        // AppHelper after getScreenWidth has already been used above.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display width and height in pixels are stored in AppHelper's screen-size fields for
        // other screens to read.
        AppHelper.screenWidth = metrics.widthPixels;
        AppHelper.screenHeight = metrics.heightPixels;

        // The flag defaults to true, so a fresh install shows the dialog. showImportantDialog then
        // stores false, which stops it from appearing automatically again.
        if (MainActivity.prefs.getBoolean("isImpFirst", true)) {
            showImportantDialog();

        }
        return v;
    }

    /**
     * Each lookup is cast to the type this class expects. A view of another type in home_frags
     * throws ClassCastException, and a missing id leaves the field null, which fails when
     * onCreateView sizes or wires it.
     */
    void bindViews(View v) {
        buttonsLayout = (RelativeLayout) v.findViewById(R.id.Lay_buttons);
        circularLayout = (CircularLayout) v.findViewById(R.id.circular);

        appLockIcon = (ImageView) v.findViewById(R.id.img_applock);
        imagesIcon = (ImageView) v.findViewById(R.id.img_imgs);
        browserIcon = (ImageView) v.findViewById(R.id.img_bwrs);
        notesIcon = (ImageView) v.findViewById(R.id.img_notes);
        settingsIcon = (ImageView) v.findViewById(R.id.img_setting);
        documentsIcon = (ImageView) v.findViewById(R.id.img_docs);
        videoIcon = (ImageView) v.findViewById(R.id.img_video);
        audioIcon = (ImageView) v.findViewById(R.id.img_music);
        infoIcon = (ImageView) v.findViewById(R.id.img_info);

        imagesLayout = (RippleView) v.findViewById(R.id.lay_images);
        settingsLayout = (RippleView) v.findViewById(R.id.lay_settings);
        videoLayout = (RippleView) v.findViewById(R.id.lay_video);
        notesLayout = (RippleView) v.findViewById(R.id.lay_notes);
        audioLayout = (RippleView) v.findViewById(R.id.lay_audio);
        appLockLayout = (RippleView) v.findViewById(R.id.lay_applock);
        browserLayout = (RippleView) v.findViewById(R.id.lay_browser);
        documentsLayout = (RippleView) v.findViewById(R.id.lay_documents);
    }

    /**
     * The flag is cleared with commit(), which writes synchronously, before the dialog is even
     * built, so the flag stays false even if the dialog is then dismissed without pressing the
     * button. Showing it from the info icon writes the same value again.
     */
    void showImportantDialog() {
        MainActivity.prefsEditor.putBoolean("isImpFirst", false).commit();
        AlertDialog.Builder builder;
        // The custom dialog style is used only on API 21 and above; older devices get the default
        // theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(MainActivity.getCurrentActivity(), R.style.MyAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(MainActivity.getCurrentActivity());
        }
        builder.setTitle("Important!");

        builder.setIcon(R.drawable.info)

                .setMessage(getResources().getString(R.string.info_applock))
                .setPositiveButton("Ok Got it",
                        new DialogInterface.OnClickListener() {
                            // The button only closes the dialog; no state changes on confirm.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        // The builder was created with MainActivity's current activity as its context, so that
        // activity must still be alive when show() is called.
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    @Override
    public void onRippleComplete(RippleView v) {
        // Only the eight registered ripple layouts reach this switch. An id that matches no case
        // does nothing here, but the transition override after the switch still runs.
        switch (v.getId()) {

            case R.id.lay_browser:
                // The same permission array and rationale guard every feature. On denial a short
                // toast repeats the rationale, and on grant a StorageUtils instance is constructed
                // but not kept before the activity starts.
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                startActivity(
                                        new Intent(MainActivity.getCurrentActivity(), BrowserActivity.class));
                            }
                        });

                break;

            case R.id.lay_documents:
                // The title changes before the permission check, so it shows "Documents Locker"
                // even if the permissions are then denied and the home screen stays.
                MainActivity.setTitleText("Documents Locker");
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                // lastPath and pendingText are static values left for other
                                // screens. They are set before the replace is committed, and
                                // commit() only schedules the transaction, so both are in place by
                                // the time the new fragment runs.
                                StorageUtils.lastPath = StorageUtils.docsFolder.getAbsolutePath();
                                MainActivity.pendingText = "docs";
                                DocumentFragment fragment = new DocumentFragment();
                                // getActivity() is called inside the callback, so this fragment
                                // must still be attached when permission is granted; a detached
                                // fragment returns null here.
                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                // The locker replaces whatever is in R.id.frame without being
                                // added to the back stack, so the system back key does not return
                                // to this fragment through a pop.
                                transaction.replace(R.id.frame, fragment);
                                transaction.commit();
                                // The shared back button switches to the home-back drawable so it
                                // signals a return to this screen.
                                MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                            }
                        });


                break;

            case R.id.lay_applock:
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                // App lock and settings open as separate activities, so this
                                // fragment stays in MainActivity's frame underneath them.
                                startActivity(new Intent(MainActivity.getCurrentActivity(), Activity_Applist.class));
                            }
                        });
                break;

            case R.id.lay_settings:
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                startActivity(new Intent(MainActivity.getCurrentActivity(), SettingActivity.class));
                            }
                        });
                break;

            case R.id.lay_images:
                // As with documents, the title changes before the permission result is known.
                MainActivity.setTitleText("Image Locker");
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                StorageUtils.lastPath = StorageUtils.imagesFolder.getAbsolutePath();
                                // Each locker leaves its own tag in pendingText ("docs", "Imgs",
                                // "Nots", "Vdos", "Odos") together with its folder path in
                                // lastPath; the two must be changed as a pair when a locker is
                                // added or renamed.
                                MainActivity.pendingText = "Imgs";
                                ImageFolderFragment fragment = new ImageFolderFragment();
                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                transaction.replace(R.id.frame, fragment);
                                transaction.commit();
                                MainActivity.backButton.setBackgroundResource
                                        (R.drawable.homeback_selector);
                            }
                        });

                break;
            case R.id.lay_notes:
                // Notes use the same media and camera permission set as the other lockers.
                MainActivity.setTitleText("Notes Locker");
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                StorageUtils.lastPath = StorageUtils.notesFolder.getAbsolutePath();
                                MainActivity.pendingText = "Nots";
                                NotesFragment fragment = new NotesFragment();
                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                transaction.replace(R.id.frame, fragment);
                                transaction.commit();
                                MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                            }
                        });

                break;

            case R.id.lay_video:
                // The video locker follows the same sequence as the images locker, with its own
                // folder, tag and fragment.
                MainActivity.setTitleText("Video Locker");
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                StorageUtils.lastPath = StorageUtils.videosFolder.getAbsolutePath();
                                MainActivity.pendingText = "Vdos";
                                VideoFragment fragment = new VideoFragment();
                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                transaction.replace(R.id.frame, fragment);
                                transaction.commit();
                                MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                            }
                        });

                break;
            case R.id.lay_audio:
                // The music locker follows the same sequence, with its own folder, tag and
                // fragment.
                MainActivity.setTitleText("Music Locker");
                PermissionHelper.check(MainActivity.getCurrentActivity(), permissions,
                        storageMessage, permissionHelper, new PermissionCallback() {
                            @Override
                            public void onDenied(Context context, ArrayList<String> list) {
                                Toast.makeText(context, storageMessage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGranted() {
                                new StorageUtils(MainActivity.getCurrentActivity());
                                StorageUtils.lastPath = StorageUtils.audioFolder.getAbsolutePath();
                                MainActivity.pendingText = "Odos";
                                AudioFragment fragment = new AudioFragment();
                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                transaction.replace(R.id.frame, fragment);
                                transaction.commit();
                                MainActivity.backButton.setBackgroundResource(R.drawable.homeback_selector);
                            }
                        });

                break;
        }
        // Passing zero for both animations turns off the host activity's transition. It runs right
        // after the check call returns, whatever the case, including when the check has only asked
        // for permissions and nothing has started yet.
        getActivity().overridePendingTransition(0, 0);
    }
}
