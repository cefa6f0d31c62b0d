package com.zenvevia.amp.lib.web;

import com.zenvevia.amp.lib.LibraryApplication;
import com.google.android.youtube.player.YouTubeIntents;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public abstract class AbstractWebviewManager {
	private String TAG = "AbstractWebviewManager";
    
    public interface WebviewManagerDelegate{
    	public void reloadWebview(String html);
    	public void onStartImageDownload();
    	public void onCompleteImageDownload();
    }
    
    public String mHtmlContent;
    public WebviewManagerDelegate delegate;

    private int mItemId;
	
	public AbstractWebviewManager(int itemId){
		mItemId = itemId;
	}

    /**
     * Begin the process of loading html from a given string.
     *  (1) replace invalid % escape characters
     *  (2) style the body element
     *  (3) convert youtube and other media embeds to players, thumbnails or play buttons
     *  (4) replace all image locations with the cached file url if the image exists;
     *  (5) if the image does not exist, download the image and replace the image with the downloaded image
     *
     * @return the processed html
     */
    public String loadHtmlAndSaveLocally(WebviewManagerDelegate act, String html, boolean actualContent, String itemType)
    {
        delegate = act;
        // Matches a percent sign not followed by a digit or asterisk, e.g. "50% off" becomes
        // "50&#37; off", while "%20" stays.
        String regex = "%(?![0-9*])";
        // build document
        String escapedHtml = html.replaceAll(regex, "&#37;");
        Document doc =  Jsoup.parseBodyFragment(escapedHtml);

        // replace head object
        Element oldHead = doc.head();
        Element head = getHtmlHead();
        if (head != null)
            oldHead.replaceWith(head);

        // update body attribute
        Element body = doc.body();
        body.attr("style", getBodyStyle());
        
        Node mediaNode = getBodyBeginning(itemType);
        
        if (mediaNode != null)
        	body.prependChild(mediaNode);
        
        // search for image and object tags
        Elements allEls = doc.getAllElements();
        // The list is taken before the loop, so elements replaced during it are still visited from
        // the snapshot.
        for (Element element : allEls)
        {
        	if (element.tag().equals(Tag.valueOf("body")))
        		continue;
        	else if (element.tag().equals(Tag.valueOf("object")))
            {
                handleYouTubeObject(element);
            }
            else if(element.tag().equals(Tag.valueOf("embed")))
            {
                handleYouTubeEmbed(element);
            }
            else if (element.tag().equals(Tag.valueOf("img")))
            {
                handleCachedImageOrNewImageDownload(element, false);
            }
        }

        // if image is a bg image, search for bg style(s)
        Elements bgImgs = doc.getElementsByAttributeValueContaining("style", "background-image:url");
        for (Element bgImage : bgImgs)
        {
            handleCachedImageOrNewImageDownload(bgImage, true);
        }

        // second style search
        bgImgs = doc.getElementsByAttributeValueContaining("style", "background:url");
        for (Element bgImage : bgImgs)
        {
            handleCachedImageOrNewImageDownload(bgImage, true);
        }
        
        // save contents of edited file
        if (actualContent)
        	saveFile(mItemId, doc.outerHtml());

        // and then start any downloads that have been added
        startImageDownloads();

        mHtmlContent = doc.outerHtml();
        return mHtmlContent;
    }

    private String getBodyStyle()
    {
        return "margin-top:0px;margin-left:0px;margin-bottom:0px;margin-right:0px;";
    }

    private void handleYouTubeObject(Element element) {
        Elements embedTags = element.getElementsByTag("embed");

        Element newHtml = null;
        for (Element embedTag : embedTags)
        {
            String link = embedTag.attr("src");

            if (link == null)
            {
                continue;
            }

            newHtml = getYouTubeString(link);
            if (newHtml != null)
            {
                break;
            }
        }

        if (newHtml != null)
        {
        	element.replaceWith(newHtml);
        }
    }

    private void handleYouTubeEmbed(Element element) {
        String link = element.attr("src");

        if (link != null)
        {
            Element newHtml = getYouTubeString(link);

            if (newHtml != null)
            {
            	element.replaceWith(newHtml);
            }
        }
    }

    private Element getYouTubeString(String mediaAddress) {
        String mediaLink = "";

        if (mediaAddress.contains("http://www.youtube.com/"))
        {
            String videoId = getYouTubeVideoId(mediaAddress);

            // without a YouTube app, embed the player; otherwise show a tappable thumbnail
            if (!YouTubeIntents.isYouTubeInstalled(LibraryApplication.context) && !YouTubeIntents.canResolvePlayVideoIntent(LibraryApplication.context))
            {
                mediaLink = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 95%; padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/" + escapeHtmlAttribute(videoId) + "?fs=0\" frameborder=\"0\">\n"
                                + "</iframe>";
            }
            else
            {
                String thumbnailAddress = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
                mediaLink = "<a width='100%' style='text-align:center' href=\"" + escapeHtmlAttribute(mediaAddress) + "\">[YouTube video - Tap to view]</a><br><a href=\"" + escapeHtmlAttribute(mediaAddress) + "\"><img width=\"100%\" src=\"" + escapeHtmlAttribute(thumbnailAddress) + "\"></a>";
            }
        }
        else
        {
            // Address is JS-escaped because it is placed inside a single-quoted string in an
            // onClick handler.
            mediaLink =
                    "<button style='padding: 5px;background-color: White;width: 150px;text-align: center;'" +
                            " " +
                            "onClick=\"window.amp.playMedia('" + escapeJsString(mediaAddress) + "');return false;\"><img src=\"http://cdn.media-host.example/5/audio.png\"></a><div " +
                            "style=" +
                            "'color: Black;'>Play</div></button>";
        }

        Element newHtml = Jsoup.parseBodyFragment(mediaLink).body();
        return newHtml;
    }

    /**
     * Ampersand is replaced first so the entities added by later replacements are not escaped
     * again.
     */
    private static String escapeHtmlAttribute(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "/:.?=_-~,;+%#@!*()$[]".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    
    /**
     * Takes the last path segment and drops anything from the first "&", e.g.
     * ".../v/abc&feature=x" gives "abc".
     */
    public static String getYouTubeVideoId(String mediaAddress) {
        String[] addressPieces = mediaAddress.split("/");
        String videoId = addressPieces[addressPieces.length - 1];
        
        if(videoId.contains("&")) { // strip off junk like channel
        	addressPieces = videoId.split("&");
        	videoId = addressPieces[0];
        }

        return videoId;
    }
    
    public abstract void startImageDownloads();

    /**
     * Saves the edited html of the given item.
     *
     * @param id - the item id
     * @param contents - the html to save
     * @return boolean - true for the save was successful, false otherwise
     */
    public abstract boolean saveFile(int id, String contents);
    public abstract void handleCachedImageOrNewImageDownload(Element element, boolean isBgImage);
    public abstract Element getHtmlHead();
    public abstract Node getBodyBeginning(String bgColor);

	/**
     * Builds a cache file name from the MD5 digest of the url's path plus its extension
     * @return the lower-case file name
     */
    public static String getMD5ImagePath(String filepath)
    {
        String fileUrlWithoutSlashes = "";
        int startOfFilePath;
        int endOfFileName;
        int startOfQueryParams;
        String queryParams = "";
        String extension = "";
        // split by protocol
        String[] splitFilepath = filepath.split("//");

        // if we have the correct number of chunks, we will take the second chunk
        // since it will contain our filepath, otherwise we will just deal
        // with the given string in case we need a relative url or invalid
        // url for whatever reason
        if (splitFilepath.length >= 2)
        {
            fileUrlWithoutSlashes = splitFilepath[1];
        }
        else
        {
            fileUrlWithoutSlashes = filepath;
        }

        // get actual file path, excluding domain
        startOfFilePath = fileUrlWithoutSlashes.indexOf("/") + 1;
        endOfFileName = fileUrlWithoutSlashes.lastIndexOf(".");

        // A URL with no path after the host, e.g. "host/", falls back to hashing the whole string.
        if(startOfFilePath >= fileUrlWithoutSlashes.length())
        {
            startOfFilePath = 0;
        }

        // A dot at or before the path start belongs to the host, so the extension is treated as
        // empty.
        if (endOfFileName == -1 || endOfFileName <= startOfFilePath)
        {
            endOfFileName = fileUrlWithoutSlashes.length();
        }

        filepath = fileUrlWithoutSlashes.substring(startOfFilePath);
        startOfQueryParams = fileUrlWithoutSlashes.lastIndexOf("?");

        // take the extension, leaving out any query params
        if (endOfFileName > -1 && startOfQueryParams > endOfFileName && startOfQueryParams <= fileUrlWithoutSlashes.length())
        {
            extension = fileUrlWithoutSlashes.substring(endOfFileName, startOfQueryParams);
        }
        else if (endOfFileName > -1)
        {
            extension = fileUrlWithoutSlashes.substring(endOfFileName);
        }

        String encodedUrl = "i" + getMd5Digest(filepath) + extension;
        encodedUrl = encodedUrl.toLowerCase();
        return encodedUrl;
    }

    /**
     * Returns an Md5 digest of the given string
     *
     * @param string - the string to convert to a hash
     * @return string - the Md5 hashed version of the given string
     */
    private static String getMd5Digest(String string)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] result = digest.digest(string.getBytes());
            BigInteger bigInt = new BigInteger(1, result);

            // Base 36 of the unsigned digest has no leading zeros, so name length can vary between
            // URLs.
            return bigInt.toString(36); // encode to base 36 to make it string smaller than base 16
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }
}
