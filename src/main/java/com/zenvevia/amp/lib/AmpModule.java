/*
 * Guice module that wires the library's services. configure runs configureStandard, which
 * registers each binding through a series of protected bind methods, and then configureCustom,
 * which asks Guice to fill Factory's static @Inject fields. Bindings scoped as Singleton share one
 * instance per injector, while unscoped ones (content syncer, loading delegate, event service, map
 * controller, tile plugins) give a new instance at each injection. The location manager and map
 * controller are chosen at configure time by probing whether a class is on the class path. The
 * @Provides methods form a chain: the ImageLoader provider pulls the configuration, which pulls
 * the default display options.
 */
package com.zenvevia.amp.lib;

import android.app.Application;
import android.util.Log;

import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.challenge.ChallengeTileMapPlugin;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.AmpImageDownloader;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.GoogleLocationManager;
import com.zenvevia.amp.lib.locations.kindle.KindleLocationManager;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.GoogleMapController;
import com.zenvevia.amp.lib.map.gps_map.controller.KindleMapController;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.tile.TileMapPlugin;
import com.zenvevia.amp.lib.messaging.MessageManager;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.schedule.EventManager;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.google.inject.AbstractModule;
import com.google.inject.BindingAnnotation;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AmpModule extends AbstractModule{

	@Override
    protected void configure() {
    	// Guice applies the static injection requested by configureCustom once the module is
    	// processed, so Factory's navManager comes from the NavigationManager binding made in
    	// configureStandard.
    	configureStandard();
    	configureCustom();
    }
	
	public void configureStandard(){
    	bind(HostProvider.class).in(Singleton.class);
    	
    	bindServiceManager();
    	bindServiceToTableMap();
    	
    	bindNavigationManager();
    	
    	bindLoadingService();
    	bindLoadingDelegate();
    	
    	bindContentSyncer();
        
        bindAnalytics();
    	
    	bindSponsorService();

    	bindLocationManager();
    	bindFriendFinderManager();
    	
    	bindBillingManager();
    	
    	bindEventManager();

    	bindMapController(); 
    	bindMapLifecycleHelper();
    	bindMapSettings();
    	bindMapStateDelegate();
    	bindSliderPlugin();  
    	bindFacebookHelper();
    	
    	bindMessageManager();
    	
    	// An injection point marked @MapTiles for either plugin type gets that concrete class,
    	// unscoped, so each such point gets its own instance; injections of the same types without
    	// the annotation are resolved separately.
    	bind(ChallengeTileMapPlugin.class).annotatedWith(MapTiles.class).to(ChallengeTileMapPlugin.class);
    	bind(TileMapPlugin.class).annotatedWith(MapTiles.class).to(TileMapPlugin.class);
    	
    	bind(MarkerInfoMap.class).in(Singleton.class);
	}
	
	
    protected void bindServiceManager() {
    	bind(ServiceManager.class).in(Singleton.class);
	}
	
	protected void bindServiceToTableMap() {
    	bind(ServiceToTableMap.class).in(Singleton.class);
    }
	
	protected void bindNavigationManager() {
    	// Singleton scope means the NavigationManagerImpl that Factory receives through static
    	// injection is the same object injected elsewhere from this injector.
    	bind(NavigationManager.class).to(NavigationManagerImpl.class).in(Singleton.class);
	}
	
    protected void bindLoadingService() {
    	bind(LoadingService.class).in(Singleton.class);
	}

    protected void bindLoadingDelegate() {
    	// This binding is unscoped, so each injection of LoadingDelegate makes Guice construct a
    	// new LoadingActivity; it does not look up an activity that is already running.
    	bind(LoadingDelegate.class).to(LoadingActivity.class);
    }

    protected void bindContentSyncer() {
    	bind(AbstractContentSyncer.class).to(ContentSyncer.class);
	}
	
    protected void bindAnalytics() {
   		bind(AnalyticsManager.class).in(Singleton.class);
    }
    
    protected void bindSponsorService(){
    	bind(SponsorService.class).in(Singleton.class);
    }
    
    protected void bindLocationManager(){ 
    	
    	//bind to google if google_play_services.jar are in the lib folder. Else, use Kindle's stock LocationManager
        try { 
        	// Picks the location manager by whether Play services' LocationClient loads; if it
        	// does not, KindleLocationManager is bound instead.
        	Class.forName("com.google.android.gms.location.LocationClient");
        	bind(AmpLocationManager.class).to(GoogleLocationManager.class).in(Singleton.class);
        } catch(ClassNotFoundException e1) { 
        	bind(AmpLocationManager.class).to(KindleLocationManager.class).in(Singleton.class);
        } 
    }
    
    protected void bindFriendFinderManager(){
    	bind(FriendFinderManager.class).in(Singleton.class);
    }
    
    protected void bindBillingManager(){
    	bind(BillingManager.class).in(Singleton.class);
    }
    
    protected void bindEventManager(){
    	bind(EventService.class).to(EventManager.class);
    }
    
    protected void bindFacebookHelper(){
    	bind(FacebookHelper.class).in(Singleton.class);
    }

    private void bindMessageManager() {
    	bind(MessageManager.class).in(Singleton.class);
    	
	}
    
    protected void bindMapController(){
    	try { 
    		// This uses the same class-path probe as bindLocationManager. If the Google Maps
    		// MapActivity class loads, GoogleMapController is bound; otherwise the fallback is
    		// logged and KindleMapController is bound. Neither choice is scoped as a singleton.
    		Class.forName("com.google.android.maps.MapActivity"); 
    		bind(MapController.class).to(GoogleMapController.class);
    	} catch(ClassNotFoundException e) { 
    		Log.d("AmpModule", "BINDING KINDLE MAPS");
    		bind(MapController.class).to(KindleMapController.class);
    	} 
    }
    
    protected void bindMapLifecycleHelper() {
    	
    }
    
    protected void bindMapStateDelegate() {
    	
   }
    
    //Needs to be bound to an implementation of a Slider Plugin
    protected void bindSliderPlugin() {
    	
    }
    
    
    protected void bindMapSettings() {
    	
    }
    
    public void configureCustom() {
    	requestStaticInjection(Factory.class);
    }
    
    @Provides
    @Singleton
    ImageLoader provideImageLoader(Provider<ImageLoaderConfiguration> p){
        // init must run before the instance is returned so the loader uses this module's
        // configuration. Singleton scope means this method runs at most once per injector.
        ImageLoader.getInstance().init(p.get());
        return ImageLoader.getInstance();
    }

    @Provides
    @Singleton
    ImageLoaderConfiguration provideImageLoaderConfiguration(Application application, Provider<DisplayImageOptions> p){
        // Three download threads run at priority NORM_PRIORITY - 2, that is 5 - 2 = 3, which is
        // below normal priority. The memory cache evicts the least recently used bitmaps once
        // about 1,500,000 bytes are held.
        ImageLoaderConfiguration.Builder builder =
                new ImageLoaderConfiguration.Builder(application)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCache(new LRULimitedMemoryCache(1500000))
                .imageDownloader(new AmpImageDownloader(application))
                .defaultDisplayImageOptions(p.get()
                );
        ImageLoaderConfiguration configuration = builder.build();
        return configuration;
    }

    @Provides
    @Singleton
    DisplayImageOptions provideDisplayImageOptionsDefault(){
        // The ImageParams object travels as the downloader extra, so the AmpImageDownloader set in
        // the configuration can read it for any image shown with these default options.
        // cacheInMemory stores results in the LRU cache, and the placeholder drawable shows while
        // an image loads.
        ImageParams i= new ImageParams(-1, -1, false);
        DisplayImageOptions o = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .showStubImage(R.drawable.placeholder)
                .extraForDownloader(i)
                .build();
        return o;
    }

	/**
	 * This runtime-retained binding annotation selects the tile plugin bindings made in
	 * configureStandard.
	 */
	@BindingAnnotation
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface MapTiles {}
}
