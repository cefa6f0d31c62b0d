/*
 * Covers gallery menus and standalone media items. A gallery of three media children (an image, an
 * audio clip and a pdf) opens as a grid. Tapping a thumbnail opens a pager whose pages show
 * captions. From the pager the cached image is shared through a content URI and saved to the
 * pictures folder, audio plays in the app's video player, and the pdf goes to a document viewer.
 * Other tests cover an empty gallery, an image item opened on its own, and a radio item that reads
 * a playlist file served from the test content.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.gallery.GalleryActivity;
import com.zenvevia.amp.lib.gallery.MediaPagerActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import android.widget.ImageView;

import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class GalleryTest extends MenuTestSupport {

	@Test
	public void galleryThumbnailsOpenThePagerWithCaptionsShareSaveAndPlay() throws Exception {
		String lion = png("lion.png", 8, 8, 0xddaa33);
		item(600, "Photos", "Menu", "", 1, 0, "/");
		iep(600, "menutype", "gallery");
		item(601, "Lion", "Media", lion, 600, 0, "/");
		iep(601, "mediaType", "image");
		iep(601, "caption", "Our lion at rest");
		item(602, "Roar", "Media", png("roar.png", 8, 8, 0x884422), 600, 0, "/");
		iep(602, "mediaType", "audio");
		iep(602, "caption", "Hear him roar");
		iep(602, "MediaUrl", server.getBaseUrl() + "pages/roar.mp3");
		item(603, "Trail map", "Media", png("trail.png", 8, 8, 0x228844), 600, 0, "/");
		iep(603, "mediaType", "pdf");
		iep(603, "MediaUrl", server.getBaseUrl() + "pages/trail.pdf");
		startApp();

		Intent intent = intentFor(600);
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		GalleryActivity gallery = launch(intent);
		GridView grid = (GridView) gallery.findViewById(R.id.grid_view);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Each grid cell is built by hand so its thumbnail gets requested; waiting on trail.png,
		// the third, covers the whole loop.
		for (int i = 0; i < 3; i++)
			grid.getAdapter().getView(i, null, grid);
		waitFor(() -> server.getRequests().contains("GET /pages/trail.png"));

		clickRow(grid, 0);
		Intent pagerIntent = nextStarted(gallery);
		assertEquals(MediaPagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
		MediaPagerActivity pager = launch(pagerIntent);
		// The pager adds its page views while it is measured, so it is laid out before its first
		// child is read; the title counts from 1.
		layout(pager);
		assertEquals("1 of 3", pager.getTitle().toString());
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
		View first = pages.getChildAt(0);
		assertEquals("Our lion at rest", ((TextView) first.findViewById(R.id.description)).getText().toString());
		// Only the image page hides the play button; the audio and pdf pages below rely on it.
		assertEquals(View.GONE, first.findViewById(R.id.play_button).getVisibility());

		// share: once the image is in, the share menu hands it out through the app's provider
		optionsMenu(pager);
		// The returned menu is not used: building it is enough for the cached copy that the wait
		// looks for.
		File cached = new File(pager.getCacheDir(), "lion.png");
		waitFor(() -> cached.length() > 0);
		// (closing a descriptor fails under this JVM's module rules, so only its size is read)
		Uri shared = Uri.parse("content://" + pager.getPackageName() + "/gallery_image/lion.png");
		// The stat size seen through the provider must equal the cached file's length, which shows
		// that the URI resolves to that file.
		assertEquals(cached.length(), pager.getContentResolver().openFileDescriptor(shared, "r").getStatSize());

		// save: into Pictures/<app name>, on a device whose storage is mounted
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		clickOption(pager, R.id.save);
		assertEquals("The image was saved.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wild Adventures/lion.png");
		assertTrue(saved.getPath(), saved.length() > 0);

		// the audio page plays in the app's player, the pdf page in a document viewer
		pages.setCurrentItem(1, false);
		// The pager is laid out again after the jump so the new page is attached and the title
		// reads 2 of 3.
		layout(pager);
		assertEquals("2 of 3", pager.getTitle().toString());
		// Pages are found by caption because the pager's child order need not follow page order.
		View audio = pageShowing(pages, "Hear him roar");
		audio.findViewById(R.id.play_button).performClick();
		Intent play = shadowOf(pager).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
		// The player gets the audio's MediaUrl as VideoUrl, and the MediaType extra marks it as
		// audio.
		assertEquals(server.getBaseUrl() + "pages/roar.mp3", play.getStringExtra("VideoUrl"));
		assertEquals("audio", play.getStringExtra("MediaType"));
		VideoViewActivity player = launch(play);
		android.widget.VideoView video = (android.widget.VideoView) player.findViewById(R.id.video_view);
		assertEquals(server.getBaseUrl() + "pages/roar.mp3", shadowOf(video).getVideoURIString());
		// The START state shows that the player began playback on launch.
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		pages.setCurrentItem(2, false);
		layout(pager);
		// The pdf item has no caption, so its page shows an empty description and is found by the
		// empty string.
		View pdf = pageShowing(pages, "");
		pdf.findViewById(R.id.play_button).performClick();
		Intent viewer = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// Only the tail is checked: the pdf URL must follow "url=", and whatever viewer address
		// comes before it is left open.
		assertTrue(viewer.getDataString(), viewer.getDataString().endsWith("url=" + server.getBaseUrl() + "pages/trail.pdf"));
	}

	@Test
	public void anEmptyGalleryOpensWithAnEmptyGrid() throws Exception {
		item(660, "Photos", "Menu", "", 1, 0, "/");
		iep(660, "menutype", "gallery");
		startApp();

		GalleryActivity gallery = launch(intentFor(660));
		GridView grid = (GridView) gallery.findViewById(R.id.grid_view);
		// The adapter is set even when the gallery has no children, so the wait ends and the count
		// can read 0.
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void mediaItemsOpenTheImageViewAndTheRadioPlayer() throws Exception {
		item(650, "Zebra photo", "Media", png("zebra.png", 8, 8, 0x202020), 1, 0, "/");
		iep(650, "mediatype", "image");
		String stream = server.getBaseUrl() + "pages/live.mp3";
		// The Url item's content is the address of a playlist file whose single entry points at
		// the stream.
		item(651, "Park radio", "Url", page("radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=Park radio\n"), 1, 0, "/");
		startApp();

		Intent image = intentFor(650);
		assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
		ImageViewActivity view = launch(image);
		ImageView shown = (ImageView) view.findViewById(R.id.image_view);
		waitFor(() -> shown.getDrawable() != null);
		assertTrue(server.getRequests().contains("GET /pages/zebra.png"));

		// the radio reads its playlist and streams the first entry (the platform player is a device stand-in)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intent radio = intentFor(651);
		assertEquals(AudioPlayerActivity.class.getName(), radio.getComponent().getClassName());
		AudioPlayerActivity player = launch(radio);
		TextView status = (TextView) player.findViewById(R.id.audio_status);
		waitFor(() -> "Playing".equals(status.getText().toString()));
		// The same button stops playback while playing, so the status turns to Stopped at once.
		player.findViewById(R.id.audio_play).performClick();
		assertEquals("Stopped", status.getText().toString());
	}

	private static View pageShowing(ViewPager pages, String caption) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			View page = pages.getChildAt(i);
			if (caption.equals(((TextView) page.findViewById(R.id.description)).getText().toString()))
				return page;
		}
		// With no match the test fails and names the caption it looked for.
		throw new AssertionError("no page with caption " + caption);
	}
}
