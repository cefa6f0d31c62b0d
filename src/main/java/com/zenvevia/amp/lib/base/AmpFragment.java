/*
 * A base fragment that builds its screen from values in its arguments Bundle: a static header (an
 * image or a WebView), a background chosen through a fallback chain, an info bar with info and
 * alert buttons, and text and button colours. The arguments Bundle is also the shared state
 * between the lifecycle callbacks and the host activity's setIsShowing and setIsHidden calls. Its
 * created and showing flags decide when page-view analytics start and end. For tab fragments, a
 * page start is logged only once both flags are set, and non-tab fragments log on every resume. On
 * create it may also launch an associated data-collection form, and it finishes the host activity
 * if that form is cancelled.
 */
package com.zenvevia.amp.lib.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.datacollection.DataCollectionFormManager;
import com.zenvevia.amp.lib.datacollection.DataCollectionFragment;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.HeaderFactory;
import com.zenvevia.amp.lib.menu.StaticHeaderManager;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.bugsense.trace.BugSenseHandler;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class
AmpFragment
extends RoboSherlockFragment
implements MainActivity.ShowedFragment, MainActivity.HideFragment {

    /**
     * Static, so one billing helper is shared by every instance of this class and its subclasses.
     */
    public static IabHelper mBillingService;
    /**
     * Only the WebView header is kept in a field; image headers are local to setupImageHeader and
     * are never reused.
     */
    private WebView header;
    private static final String TAG = "Head-AMPFragment";
    public int rootId;
    private Item rootItem;
    @Inject
    protected StaticHeaderManager staticHeaderManager;
    @Inject
    protected HeaderFactory headerFactory;
    String productTitle;
    String productPrice;
    @Inject
    protected Provider<ImageLoader> providerForImageLoader;
    @Inject
    AnalyticsManager flurryManager;
    protected boolean hideOptionsMenu = false;
    /**
     * The created and showing flags live in the arguments Bundle rather than in fields, so
     * lifecycle callbacks and activity calls read and write the same values.
     */
    private String IS_SHOWING = "isShowing";
    private static final String IS_CREATED = "isCreated";
    AlertDialog alert;

    @Inject
    AmpWebViewClient webViewClient;

    private boolean canShowBar;
    /**
     * Cached by handleInfoContent from the "information" argument; setupInfoBar and
     * showInfoContent read it, so handleInfoContent has to run first.
     */
    private String infoContent;

    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The created flag is set before the showing check, so a later setIsShowing call knows it
        // may log the page start straight away. getArguments() must not be null here.
        getArguments().putBoolean(IS_CREATED, true);
        Boolean isTab = getArguments().getBoolean("isTab", false);
        if(isTab && getArguments().getBoolean(IS_SHOWING, false)){
            onShowedAndCreated();
        }
        // If an associated form should be shown, it is started as soon as the fragment is created.
        handleUserDataCollection();
    }

    /**
     * Variant that inflates a layout for subclasses. It also reads the root Item, and the inflated
     * view goes through handleInfoContent, which hides or fills the info bar if the layout has
     * one.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            rootId = getArguments().getInt("Id");
            rootItem = (Item)getArguments().getSerializable("Item");
        }
        View view = inflater.inflate(layoutId, container, false);
        handleInfoContent(view);
        return view;
    }

    /**
     * Variant for an already built view; it reads only the Id, so rootItem keeps whatever
     * setRootItem last stored.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View rootView){
        super.onCreateView(inflater, container, savedInstanceState);
        if(getArguments() != null){
            rootId = getArguments().getInt("Id");
        }
        handleInfoContent(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle extras = getActivity().getIntent().getExtras();
        Bundle arguments = getArguments();
        if(arguments != null && extras != null){
            // putAll overwrites matching keys, so intent extras win over the original arguments.
            // This runs after onCreate and onCreateView, which therefore saw only the original
            // arguments.
            arguments.putAll(extras);
        }
    }

    public void showLoadingDialog(String label){
        // The dialog is indeterminate and cancelable, and it is held in pd so that
        // hideLoadingDialog, onResume and onDestroyView can dismiss it.
        pd = ProgressDialog.show(getActivity(), "Loading...", label, true, true);
    }

    public void hideLoadingDialog(){
        if (pd != null && pd.isShowing()){
            pd.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The header's parent view is being torn down, so the reference is dropped and the next
        // setupStaticHeader builds a fresh header.
        this.header = null;
        hideLoadingDialog();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "resuming:" + this.getClass().getName());
        Boolean isTab = getArguments().getBoolean("isTab", false);
        // Non-tab fragments log a page start on every resume; tab fragments log only while marked
        // as showing.
        if(!isTab || getArguments().getBoolean(IS_SHOWING, false)){
            onShowedAndCreated();
        }

        hideLoadingDialog();
    }
    
    @Override
    public void onPause(){
        super.onPause();  // Always call the superclass method first
        Log.d(TAG, "onPause");

        // only log paused for items that were started
        Boolean isTab = getArguments().getBoolean("isTab", false);
        // Uses the same condition as onResume, so each page end pairs with a page start logged
        // there.
        if(!isTab || getArguments().getBoolean(IS_SHOWING, false)){
            logPageEnd();
        }
    }

    protected void setupStaticHeader(ViewGroup viewGroup, Item item) {

        // A kept WebView header with no parent is reattached at the top. Otherwise the
        // "headertype" extra property chooses: "image", in any letter case, gives an image header,
        // and anything else, including null, gives a WebView header.
        if(header != null && header.getParent() == null){
            viewGroup.addView(header, 0);
        }else{

            String headerType = item.getItemExtraProperty("headertype");
            Log.d(TAG + "-setupStaticHeader():", "headerType=" + headerType);

            if (headerType != null && headerType.equalsIgnoreCase("image")){
                setupImageHeader(viewGroup, item);
            }else {
                setupWebviewHeader(viewGroup, item);
            }
        }
    }

    private void setupImageHeader(ViewGroup viewGroup, Item item) {

        LayoutInflater inflator = LayoutInflater.from(getActivity());
        ImageView header = (ImageView) inflator.inflate(R.layout.cell_image_header, null);

        // The "headeritem" extra property is the header height at a 320-pixel-wide reference; a
        // missing or non-numeric value makes Integer.valueOf throw NumberFormatException.
        int height = Integer.valueOf(item.getItemExtraProps().get("headeritem"));
        int width = LibraryApplication.getScreenWidth();

        // scale the header height from a 320 wide reference to the screen width
        double h = (double)height * width / 320 + 0.5;
        String imagePath = item.getContent();

        // Example: a height of 100 on a 720-pixel screen gives 100*720/320 = 225.0, plus 0.5 gives
        // 225.5, and the int cast gives 225. Adding 0.5 before the cast rounds to the nearest
        // pixel.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)h ));

        ImageParams params = new ImageParams(width, -1,  false);
        // The image loads asynchronously; the header is added at index 0 right away with its
        // computed height.
        providerForImageLoader.get().displayImage(imagePath, header, params.createNewOptions(), new AnimateFirstDisplayListener());

        viewGroup.addView(header, 0);
    }

    private void setupWebviewHeader(ViewGroup viewGroup, Item item) {


        LayoutInflater inflator = LayoutInflater.from(getActivity());
        // The new WebView is stored in the header field, which is what lets setupStaticHeader
        // reuse it later.
        header = (WebView) inflator.inflate(R.layout.cell_header, null);
        header.setHorizontalScrollBarEnabled(false);
        header.setBackgroundColor(0x00000000); // Make sure the webview background is transparent.
        header.getSettings().setJavaScriptEnabled(true);
        String content = item.getContent();
        WebViewManager wvMan = new WebViewManager(ViewGroup.LayoutParams.MATCH_PARENT);
        String data = wvMan.reformatHtml(content, item.getItemType());
        // The injected client is initialised with the raw content before it is attached to the
        // header.
        webViewClient.init(getActivity(), content);

        header.setWebViewClient(webViewClient);
        // With this base URL, relative references in the reformatted HTML resolve against the
        // app's drawable resources.
        header.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html",
                "UTF8", null);
        viewGroup.addView(header, 0);
    }

    /**
     * Background precedence: first the image path from the arguments, then an "r,g,b" colour from
     * the arguments, then the app domain settings, where the colour wins if it is non-blank and
     * either usebackgroundcolor is true or no image path is set. After that comes the app domain
     * image, then a default drawable, and finally white. Argument keys are lowercased, while app
     * domain keys are used as given.
     */
    public void setupBackground(View layout, String backgroundImageIep, String backgroundColorIep) {
        final View l = layout;
        final DisplayImageOptions options = new ImageParams(LibraryApplication.getScreenWidth(), LibraryApplication.getScreenHeight(), true).createNewOptions();
        ImageLoader loader = providerForImageLoader.get();

        final ImageLoadingListener listener = new ImageLoadingListener() {
            @Override public void onLoadingStarted(String imageUri, View view) {}
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
            @Override public void onLoadingCancelled(String imageUri, View view) {}
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Loading completes asynchronously, so the fragment may already be detached;
                // application-context resources are used so that no activity is needed.
                if (isAdded()){
                    AmpFragment.this.setBackgroundDrawable(l, new BitmapDrawable(LibraryApplication.context.getResources(), loadedImage));
                }
            }
        };

        // Check for Item specific settings
        String backgroundImagePath = getArguments().getString(backgroundImageIep.toLowerCase());

        if (backgroundImagePath != null) {
            Log.i(TAG, "backgroundImagePath="+backgroundImagePath);
            loader.loadImage(backgroundImagePath, options, listener);
        } else {
            String backgroundColor = getArguments().getString(backgroundColorIep.toLowerCase());
            if (backgroundColor != null) {
                try {
                    Log.i(TAG, "backgroundColor iep=" + backgroundColor);
                    setBackgroundColor(l, backgroundColor);
                    // A parsed argument colour ends the search; a NumberFormatException instead
                    // falls through to the app domain settings.
                    return;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not split as number:" + backgroundColor, e);
                }
            }

            // Use ADS background settings
            backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIep);
            backgroundImagePath = LibraryApplication.getAppDomainSetting(backgroundImageIep);
            boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);

            if (backgroundColor != null && backgroundColor.trim().length() > 0 &&
                    (useBackgroundColor || backgroundImagePath == null || backgroundImagePath.trim().length() == 0)) {
                Log.i(TAG, "backgroundColor ADS useBackgroundColor=" + useBackgroundColor);
                try {
                    setBackgroundColor(l, backgroundColor);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "could not split as number:" + backgroundColor, e);
                    // An unparsable app domain colour goes straight to white, without trying the
                    // app domain image.
                    l.setBackgroundColor(Color.WHITE);
                }
            } else if (backgroundImagePath != null && backgroundImagePath.trim().length() > 0) {
                Log.i(TAG, "backgroundColor ADS backgroundImagePath=" + backgroundImagePath);
                loader.loadImage(backgroundImagePath, options, listener);
            } else {
                // Default image, otherwise WHITE
                int res = AppDomain.getResID(LibraryApplication.context, LibraryApplication.context.getResources().getString(R.string.background_image_default), "drawable");
                if (res != 0) {
                    Log.i(TAG, "backgroundColor Def res=" + res);
                    l.setBackgroundResource(res);
                } else {
                    Log.i(TAG, "backgroundColor WHITE");
                    l.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Parses decimal "r,g,b" with alpha fixed at 255, and parts after the third are ignored.
     * Example: "255,128,0" gives 0xFFFF8000. "255, 128, 0" throws NumberFormatException because of
     * the spaces, and fewer than three parts throws ArrayIndexOutOfBoundsException, which the
     * callers do not catch.
     */
    private void setBackgroundColor(View l, String bgColor) throws NumberFormatException {
        String[] colorArray = bgColor.split(",");
        int color = Color.argb(255, Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]), Integer.parseInt(colorArray[2]));
        l.setBackgroundColor(color);
    }

    private void setBackgroundDrawable(View l, Drawable backgroundImage) {
        DrawableWrapper.setBackgroundDrawable(l, backgroundImage);
    }

    public void setupBackground(View l) {
        // These default keys match the keys the app domain settings use.
        setupBackground(l,"bgimagepath","backgroundcolor");
    }

    /**
     * Returns true only when "information" holds a non-blank string.
     */
    public boolean hasInfoContent(){
        String value = getArguments().getString("information");
        if (value != null && value.trim().length() > 0){
            return true;
        }
        return false;
    }

    public String getInfoContent(){
        String value = getArguments().getString("information");
        return value;
    }

    public void handleInfoContent(View view){
        this.infoContent = getInfoContent();
        canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
        boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);

        // The bar is used only when the can_show_info_bar resource is true and the action bar is
        // off; otherwise any info_bar in the layout is removed from the layout with GONE.
        if (canShowBar && ! showActionBar){
            setupInfoBar(view);
        } else {
            RelativeLayout infoBar = (RelativeLayout)view.findViewById(R.id.info_bar);
            if (infoBar != null){
                infoBar.setVisibility(View.GONE);
            }
        }
    }

    public void setupInfoBar(View view) {
        boolean showInfoBar = false;
        // Reads the resources again rather than using the canShowBar field; when info_bar exists,
        // both buttons are expected to be in the same view.
        RelativeLayout infoBar = (RelativeLayout)view.findViewById(R.id.info_bar);
        boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
        boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
        if (infoBar != null){
            // set the info bar for the info button
            if (! showActionBar) {
                Button alertButton = (Button) view.findViewById(R.id.alert_button);
                Button infoButton = (Button) view.findViewById(R.id.info_button);

                // A hidden button is made INVISIBLE so it keeps its space, while the whole bar is
                // made GONE when neither button shows.
                if(canShowBar && infoContent != null && infoContent.trim().length() > 0) {
                    showInfoBar = true;
                    infoButton.setVisibility(View.VISIBLE);
                } else {
                    infoButton.setVisibility(View.INVISIBLE);
                }

                // set the info bar for the alert button
                boolean showSOS = getArguments().getBoolean("showSOS", false);
                if (showSOS) {
                    showInfoBar = true;
                    alertButton.setVisibility(View.VISIBLE);
                }else {
                    Log.d(TAG, "alert button is invisible.");
                    alertButton.setVisibility(View.INVISIBLE);
                }

                // show the info bar if either the button is showing
                if(showInfoBar){
                    infoBar.setVisibility(View.VISIBLE);
                }else{
                    infoBar.setVisibility(View.GONE);
                }

                // setup the info button
                setupInfoButton(infoButton);
                // setup alert button
                setupAlertButton(alertButton);
            }
        }
    }

    private void setupAlertButton(Button alertButton) {
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
                // Clicking does nothing unless the is_pbn resource is true.
                if(isPbn){
                    Factory.showSosAlert(getActivity());
                }
            }
        });
    }

    private void showInfoContent(){
        // Opens the cached info content as a page titled "Info" in PageActivity.
        Intent intent = new Intent().setClass(getActivity(), PageActivity.class);
        intent.putExtra("Content", infoContent);
        intent.putExtra("Name", "Info");
        intent.putExtra("ItemType", "Page");
        intent.putExtra("titlelocation","navigationbar");
        startActivity(intent);
    }

    public void setupInfoButton(Button infoButton) {
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoContent();
            }
        });
    }

    /**
     * Text colour precedence: the "ItemTextColor" argument, then the app domain setting of the
     * same name, then the text_color resource. A blank string counts as missing.
     */
    public void setTextColor(TextView view) {
        if (view != null) {
            String textColorString = getArguments().getString("ItemTextColor");
            if (textColorString == null || textColorString.trim().length() ==  0) {
                textColorString = LibraryApplication.getAppDomainSetting("ItemTextColor");
            }
            int textColor;
            if (textColorString != null && textColorString.trim().length() > 0) {
                textColor = ColorService.getColorInt(textColorString);
            } else {
                textColor = getResources().getColor(R.drawable.text_color);
            }
            view.setTextColor(textColor);
        }
    }

    public void setupButtonColors(AmpButton btnView) {
        if (btnView != null) {
            String buttonColorString = getArguments().getString("ButtonColor");
            String buttonPressedColorString = getArguments().getString("ButtonPressedColor");
            String buttonTextColorString = getArguments().getString("ButtonTextColor");
            String buttonPressedTextColorString = getArguments().getString("ButtonPressedTextColor");
            // The colour strings are passed as read, including null when a key is absent.
            btnView.setBackground(buttonColorString,buttonPressedColorString);
            btnView.setTextColor(buttonTextColorString, buttonPressedTextColorString);
        }
    }

    @Override
    public void onHideFragment() {

    }
    @Override
    public void onShowedFragment(int sectionNumber) {}

    @Override
    public void setIsShowing(){
        getArguments().putBoolean(IS_SHOWING, true);
        if(getArguments().getBoolean(IS_CREATED, false)){
            onShowedAndCreated();
        }

    }

    /**
     * Subclasses may override this; the base version logs the page view and leaves a crash-report
     * breadcrumb named after the page.
     */
    public void onShowedAndCreated(){
        logPageStart();
        Log.d(TAG, "onShowedAndCreated:" + this.getClass().getName());
    }

    private void handleUserDataCollection(){
        String formIdString = getArguments().getString("associatedformid");
        Log.d(TAG, "formIdString:" + formIdString);
        if(formIdString != null){

            // A non-numeric form id throws NumberFormatException from onCreate. Only positive ids
            // that DataCollectionFormManager says should be shown launch the form.
            Integer formId = Integer.parseInt(formIdString);
            Log.d(TAG, "form id:" + formId);
            if (formId > 0 && DataCollectionFormManager.showForm(formId)){
                Intent intent = Factory.getNavigationManager().getIntentForItemId(formId);
                startActivityForResult(intent, DataCollectionFragment.FORM_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == DataCollectionFragment.FORM_REQUEST_CODE){
         // Make sure the request was successful
            if (resultCode == DataCollectionFragment.FORM_RESULT_CANCELLED){
                // Cancelling the form also closes the host activity, so this screen is left along
                // with the form.
                getActivity().finish();
            }
        }
    }

    @Override
    public void setIsHidden(){
        this.getArguments().putBoolean(IS_SHOWING, false);
        // Logs a page end on every call, whether or not a start was logged.
        logPageEnd();
    }

    private void logPageStart(){
        // The "Name" argument is used both for analytics and as the breadcrumb text.
        String name = getArguments().getString("Name");
        flurryManager.logPageView(name, getArguments().getString("ItemType"));
        BugSenseHandler.leaveBreadcrumb(name);
    }

    private void logPageEnd(){
        if(flurryManager != null){
            flurryManager.logEndPageView(getArguments().getString("Name"));
        }
    }

    /**
     * Filled from the "Item" argument only by the layout-inflating onCreateView, or through
     * setRootItem.
     */
    public Item getRootItem() {
        return rootItem;
    }

    public void setRootItem(Item rootItem) {
        this.rootItem = rootItem;
    }
}
