/*
 * Maps MIME type strings and resource-group names to icons, thumbnails and display names, all held
 * in static Hashtables shared by every caller, and builds composite icons by drawing overlay masks
 * onto a base image. load reads a marker-and-data text stream from a MappingsLoader and stores
 * IconHandler entries. The IconHashtable get override turns each entry into a real icon on first
 * lookup and keeps that icon in place of the handler. Lookups check the persistent tables before
 * the regular ones and fall back to the "x-unknown/x-unknown" entry. getResourceIcon,
 * getThumbnailIcon and getThumbnailIconForHttp resolve an alias to its target type, pick a base
 * image, then draw clip-art, map, image, root-map and shortcut marks; masks and several composites
 * are built once and reused.
 */
package nlk.util;

import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import nlk.base.ExtImageIcon;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;
import nlk.resio.PrivServer;

import us.quadenia.util.ImageUtils;

/**
 * Static lookup for resource_info.mime_type to Icon mappings.
 */
public class IconMapper
{
    /**
     * This method returns an Icon for the given resourceInfo. This might be
     * a real icon that is in the cache. If not, the generic icon associated
     * with this specifice mime type is returned. If this is for an alias, the
     * shortcut icon is added to the bottom left corner of the target's type
     * icon.
     *
     * NOTE: DO NOT RENDER THIS WITHOUT SEEING EXTENDED ICON. THIS MAY BE A REALISTIC ICON!!!
     * NOTE: THIS WILL ALSO TAKE INTO ACCOUNT CLIP ART IMAGES.
     */
    public static ImageIcon getResourceIcon(ResourceInfo resourceInfo) {
        // A null resource fails at once with the parameter name as the message, before any table
        // is touched.
        if (resourceInfo == null) throw new NullPointerException("resourceInfo");

        boolean bAlias = false;
        ImageIcon icon = null;
        // For an alias this starts as the alias type and is replaced below by the target's type,
        // so every later type test looks at the target.
        MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
        String resourceOtherTypeInfo = resourceInfo.getResourceOtherTypeInfo();

        // The clip-art test further down reads resourceOtherTypeInfo, so for an alias it must be
        // the target's value, which is why both values are swapped here.
        if (mimeType.getMajorType().equals("x-nlk-alias")) {
            bAlias = true;

            // We need the target's mime type...
            Object targetMimeTypeObj = resourceInfo.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
            // The target type may be stored either as a String or as a MIMEType. If the string
            // cannot be parsed, the trace is printed and mimeType keeps the alias type, so the
            // lookups below use the alias type's icon.
            if (targetMimeTypeObj instanceof String) {
                try {
                    mimeType = new MIMEType((String)targetMimeTypeObj);
                }
                catch (InvalidParameterXcp e) {
                    e.printStackTrace();
                }
            }
            else {
                // Any stored value that is not a String is cast to MIMEType here.
                mimeType = (MIMEType)targetMimeTypeObj;
            }
            resourceOtherTypeInfo = (String)resourceInfo.get(ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY);
            // Only a clip-art target needs the per-call path below, where the clip-art mark is
            // drawn before the shortcut. Any other alias, including one with no other-type info,
            // returns the cached alias composite at once.
            if ((resourceOtherTypeInfo != null) && (-1 != resourceOtherTypeInfo.indexOf("CLIP_ART"))) {

                // Get the Icon for it...
                icon = getAssociatedIcon(mimeType);

            }
            else {
                // This is easy and efficient!
                return getAssociatedAliasIcon(mimeType);

            }
        }
        else if (mimeType.getMajorType().equals("x-cmap")) {
            // ROOT_MAP_KEY is tested before MAP_OF_MAPS_KEY, so an entry carrying both gets the
            // root map icon. These two icons are returned as loaded, with no further marks.
            if(resourceInfo.get(ROOT_MAP_KEY) != null)
                return getRootMapIcon();
            else if(resourceInfo.get(MAP_OF_MAPS_KEY) != null)
                return getMapOfMapsIcon();
            else
                icon = getAssociatedIcon(mimeType);
        }
        else {
            icon = getAssociatedIcon(mimeType);

        }

        // Are we a clip art image?
        if (mimeType.getMajorType().equals("image") &&
                (resourceOtherTypeInfo != null) && (-1 != resourceOtherTypeInfo.indexOf("CLIP_ART"))) {

            // Clip-art composites are cached per type, so two PNG clip-art resources share one
            // icon. For major type "image" and minor type "png" the key is "image/png".
            String typeKey = mimeType.getMajorType()+"/"+mimeType.getMinorType();

            // Get a guess...
            ExtImageIcon iTmp = (ExtImageIcon)_cachedExtClipArtIcons.get(typeKey);

            // The composite is built only on the first request for this type. Later calls reuse
            // the cached ExtImageIcon.
            if (iTmp == null) {
                // Load the mask if we need to...
                if (_biClipArtMask == null) {
                    try {
                        // Class.getResourceAsStream resolves this relative name against the
                        // package of IconMapper, so the file is looked up under nlk/util.
                        InputStream is = _internalMapperObj.getClass().getResourceAsStream("images/icons/clipart_mask.gif");
                        _biClipArtMask = ImageUtils.loadImage(is);
                    }
                    catch (Exception xcp) {
                        xcp.printStackTrace();
                        _biClipArtMask = null;
                    }

                    // If the mask cannot be loaded, a 10x10 ARGB image is used instead. A new ARGB
                    // image has all pixels zero, so it is fully transparent and adds no visible
                    // mark. It is kept in the field, so the load is not retried.
                    if (_biClipArtMask == null) {
                        System.out.println("*** Unable to load the mask!!");
                        _biClipArtMask = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
                    }
                }

                // The canvas takes the base icon's size and the mask is drawn at the origin, so
                // any part of a larger mask is clipped away. The mask's alpha blends over the base
                // image.
                BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = bi.createGraphics();
                g2d.drawImage(icon.getImage(), 0, 0, null);
                g2d.drawImage(_biClipArtMask, 0, 0, null);
                g2d.dispose();

                // The composite is also encoded as PNG so the ExtImageIcon holds both the bytes
                // and the image. If encoding throws, the trace is printed and whatever bytes were
                // written are still wrapped and cached.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                try {
                    ImageUtils.saveImage(baos, bi, "PNG", 1.0f);
                }
                catch (Exception xcp) {
                    xcp.printStackTrace();
                }

                iTmp = new ExtImageIcon(baos.toByteArray(), bi);
                // The cached clip-art icon never has the shortcut mark. For an alias that mark is
                // added afresh on each call below.
                _cachedExtClipArtIcons.put(typeKey, iTmp);

            }

            // Set our return...
            icon = iTmp;

        }

        // The shortcut mark is drawn last so it sits above the clip-art mark. The null check lets
        // a failed lookup return null instead of throwing.
        if (bAlias && (icon != null)) {
            // Add the shortcut icon...
            icon = addShortcutSymbolToIcon(icon);

        }

        return icon;
    }

    /**
     * Type used whenever a resource or alias target has no usable type. Its string form selects
     * the fallback thumbnail entry.
     */
    protected static final MIMEType UNKNOWN_MIME_TYPE = new MIMEType("x-unknown", "x-unknown");

    /**
     * These four fields hold lazily loaded thumbnail images. Each is loaded on its first request
     * and then returned without reloading.
     */
    private static ImageIcon _upPlaceThumbnail;
    private static ImageIcon _downPlaceThumbnail;
    private static ImageIcon _tryingPlaceThumbnail;
    private static ImageIcon _homeFolderThumbnail;
    /**
     * Returns the thumbnail for a place's status. "up" selects place.png, "trying" and
     * "havent_tried" select place_trying.png, and any other string selects place_down.png.
     */
    public static ImageIcon getPlaceThumbnail(String status){
        try{
        if(status.equals("up"))        {
            if (_upPlaceThumbnail == null)
                _upPlaceThumbnail = ImageLoader.getImageAsImageIcon(_internalMapperObj, "place.png", "thumbnails");
            return _upPlaceThumbnail;
        } else if(status.equals("trying") || status.equals("havent_tried"))        {
            if(_tryingPlaceThumbnail == null)
                _tryingPlaceThumbnail = ImageLoader.getImageAsImageIcon(_internalMapperObj, "place_trying.png", "thumbnails");
            return _tryingPlaceThumbnail;
        } else {
            if(_downPlaceThumbnail == null)
                _downPlaceThumbnail = ImageLoader.getImageAsImageIcon(_internalMapperObj, "place_down.png", "thumbnails");
            return _downPlaceThumbnail;
        }
        }catch(Exception xcp){
            // A failed image load returns null and leaves the field null, so the next call tries
            // again. A null status throws a NullPointerException inside the try, which is caught
            // here, so the result is also null.
            xcp.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a thumbnail-sized icon for a resource. Its stored thumbnail bytes are drawn centred
     * on a 128x128 canvas, or, when there are none, the thumbnail registered for its type is used,
     * and marks are then drawn on top. The result is kept in the resource's transient storage for
     * later calls.
     */
    public static ImageIcon getThumbnailIcon(ResourceInfo resourceInfo){
        if (resourceInfo == null) throw new NullPointerException("resourceInfo");
        // A composite already stored for this resource is returned without any rendering.
        ImageIcon icon = (ImageIcon)resourceInfo.getTrans(ResourceInfo.MODDED_THUMBNAIL_KEY);
        if(icon != null)
            return icon;

        // Are we a modified thumbnail?
        boolean bIsDefaultIcon = true;
        Dimension dIconSize = new Dimension(70, 100);

        // Only real thumbnail bytes clear bIsDefaultIcon, which is what enables the cmap and image
        // marks below.
        byte[] thumbnail = resourceInfo.getThumbnail();
        if (thumbnail != null) {
            ImageIcon thumb = null;
            try{
                thumb = new ImageIcon(thumbnail);
                if (thumb != null) {
                    // Every real thumbnail is placed on a fixed 128x128 transparent canvas,
                    // whatever its own size.
                    BufferedImage bi = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = bi.getGraphics();

                    int iHeight = thumb.getIconHeight();
                    int iWidth = thumb.getIconWidth();
                    // Centring example: a 100x60 thumbnail gives x = 64 - 50 = 14 and y = 64 - 30
                    // = 34. A 200-wide thumbnail gives x = -36, so its sides are clipped by the
                    // canvas.
                    int x = 64 - (iWidth / 2);
                    int y = 64 - (iHeight / 2);

                    g.drawImage(thumb.getImage(), x, y, null);
                    g.setColor(Color.lightGray);
                    // When the image overflows an axis, the border spans the whole canvas on that
                    // axis. In the 200-wide case it runs from x = 0 and is 128 wide.
                    if (x < 0) {
                        iWidth = 128;
                        x = 0;
                    }

                    if (y < 0) {
                        iHeight = 128;
                        y = 0;
                    }

                    // One is taken from the width and height so the right and bottom edges fall on
                    // the last pixel inside the image. For 100x60 at (14,34) the rectangle covers
                    // x 14 to 113 and y 34 to 93.
                    g.drawRect(x, y, iWidth-1, iHeight-1);

                    icon = new ImageIcon(bi);
                    bIsDefaultIcon = false;
                    dIconSize.width = iWidth;
                    dIconSize.height = iHeight;
                }

            }
            catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }

        // A resource with no type is treated as x-unknown/x-unknown, so the getMajorType calls
        // below never see null.
        MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
        if(mimeType == null)
            mimeType = UNKNOWN_MIME_TYPE;
        String resourceOtherTypeInfo = resourceInfo.getResourceOtherTypeInfo();
        // bIsAlias stays based on the original type even after mimeType becomes the target's type,
        // so the shortcut mark is still added.
        boolean bIsAlias = mimeType.getMajorType().equals("x-nlk-alias");
        if(bIsAlias){
            Object targetMimeTypeObj = resourceInfo.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
            // A string target is parsed, and a parse failure leaves the alias type in place. A
            // MIMEType target is used as is. Any other value, including a missing one, becomes the
            // unknown type.
            if(targetMimeTypeObj instanceof String){
                try{
                    mimeType = new MIMEType((String)targetMimeTypeObj);
                }catch(InvalidParameterXcp e){
                    e.printStackTrace();
                }
            }else if(targetMimeTypeObj instanceof MIMEType){
                mimeType = (MIMEType)targetMimeTypeObj;
            }else
                mimeType = UNKNOWN_MIME_TYPE;

            // The target's other-type info replaces the resource's own, so the clip-art test
            // applies to the target.
            resourceOtherTypeInfo = (String)resourceInfo.get(ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY);
            if(mimeType == null){
                mimeType = UNKNOWN_MIME_TYPE;
                resourceOtherTypeInfo = null;
            }
        }

        // Get the icon for this resource info...
        if(icon == null){
            // Default icon when no real thumbnail was rendered. The thumbnail table is keyed by
            // the type's toString() form, with the unknown entry as the fallback.
            icon = (ImageIcon)_htThumbnails.get(mimeType.toString());
            if(icon == null)
                icon = (ImageIcon)_htThumbnails.get("x-unknown/x-unknown");
        }
        // The flags are computed from the resolved type, so an alias of an image gets image and
        // clip-art marks just like the image itself.
        boolean bIsACmap = mimeType.getMajorType().equals("x-cmap");
        boolean bIsRootMap = bIsACmap && (resourceInfo.get(ROOT_MAP_KEY) != null);
        // A cmap is never counted as an image, so the cmap and image branches below cannot both
        // run.
        boolean bIsImage = !bIsACmap && mimeType.getMajorType().equals("image");
        boolean bIsClipArt = bIsImage && (resourceOtherTypeInfo != null) && (-1 != resourceOtherTypeInfo.indexOf("CLIP_ART"));
        // Marks are drawn for an alias, clip art, a root map, or a real thumbnail of a cmap or
        // image. Any other resource keeps the icon chosen above, unchanged.
        if(bIsAlias || bIsClipArt || bIsRootMap ||
           (!bIsDefaultIcon && (bIsACmap || bIsImage))){
            // Create the rendering context...
            int iWidth = icon.getIconWidth();
            int iHeight = icon.getIconHeight();
            // The overlay canvas matches the base icon, which is 128x128 for a real thumbnail and
            // the registered size for a default one.
            BufferedImage bi = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bi.createGraphics();
            g2d.drawImage(icon.getImage(), 0, 0, null);
            // The root-map mark takes precedence, so a root map with a real thumbnail gets the
            // home mark but not the cmap mark.
            if(bIsRootMap){
                _biTMBRootMapMask = getMask(_biTMBRootMapMask, "images/thumbnails/mask_home.png");
                // The home mark sits in the bottom-left corner: x is 0 and y is the icon height
                // minus the mask height.
                g2d.drawImage(_biTMBRootMapMask, 0, iHeight-_biTMBRootMapMask.getHeight(), null);
            }
            else if(!bIsDefaultIcon){
                // Cmap and image marks sit in the bottom-right corner. On a 128x128 thumbnail a
                // 32x32 mask is drawn at (96, 96).
                if(bIsACmap){
                _biTMBCmapMask = getMask(_biTMBCmapMask, "images/thumbnails/mask_cmap.png");
                g2d.drawImage(_biTMBCmapMask, iWidth-_biTMBCmapMask.getWidth(),
                              iHeight-_biTMBCmapMask.getHeight(), null);
            }else if(bIsImage){
                _biTMBImageMask = getMask(_biTMBImageMask, "images/thumbnails/mask_image.png");
                g2d.drawImage(_biTMBImageMask, iWidth-_biTMBImageMask.getWidth(),
                              iHeight-_biTMBImageMask.getHeight(), null);
                // On a real image thumbnail the clip-art mark is drawn after the image mark at the
                // same corner, so it covers it.
                if(bIsClipArt){
                    _biTMBClipArtMask = getMask(_biTMBClipArtMask, "images/thumbnails/mask_clipart.png");
                    g2d.drawImage(_biTMBClipArtMask, iWidth-_biTMBClipArtMask.getWidth(),
                                  iHeight-_biTMBClipArtMask.getHeight(), null);
                }
                }
            }else if(bIsClipArt){
                // Clip art with no real thumbnail gets a separate mask meant for the default icon.
                _biTMBClipArtDefaultMask = getMask(_biTMBClipArtDefaultMask, "images/thumbnails/mask_clipart_default.png");
                g2d.drawImage(_biTMBClipArtDefaultMask, iWidth-_biTMBClipArtDefaultMask.getWidth(),
                              iHeight-_biTMBClipArtDefaultMask.getHeight(), null);
            }
            // The shortcut mark goes bottom-left, the same corner as the home mark, and is drawn
            // later, so it lies on top of it.
            if(bIsAlias){
                _biTMBAliasMask = getMask(_biTMBAliasMask, "images/thumbnails/mask_shortcut.png");
                g2d.drawImage(_biTMBAliasMask, 0, iHeight-_biTMBAliasMask.getHeight(), null);
            }
            g2d.dispose();
            icon = new ImageIcon(bi);
        }
        // This is a reference comparison. The result is stored only if a second getThumbnail call
        // returns the very array that was rendered, and the next call then returns it from the
        // check at the top.
        if(icon != null && thumbnail == resourceInfo.getThumbnail())
            resourceInfo.putTrans(ResourceInfo.MODDED_THUMBNAIL_KEY, icon);
        return icon;
    }

    /**
     * Same rendering as getThumbnailIcon, but the thumbnail bytes come from PrivServer by resource
     * id. The transient cache is neither read nor written, so every call renders again.
     */
    public static ImageIcon getThumbnailIconForHttp(ResourceInfo resourceInfo){
        if (resourceInfo == null) throw new NullPointerException("resourceInfo");
        // Are we a modified thumbnail?
        boolean bIsDefaultIcon = true;
        Dimension dIconSize = new Dimension(70, 100);

        byte[] thumbnail = null;
        try{
            // Any failure here is printed and leaves thumbnail null, so the type's default
            // thumbnail is used.
            thumbnail = PrivServer.getPrivServer().getThumbnail(resourceInfo.getResourceId());
        }catch(Exception e){
            e.printStackTrace();
        }
        ImageIcon icon = null;
        if(thumbnail != null){
            ImageIcon thumb = null;
            try{
                thumb = new ImageIcon(thumbnail);

                if (thumb != null) {
                    BufferedImage bi = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                    Graphics g = bi.getGraphics();

                    int iHeight = thumb.getIconHeight();
                    int iWidth = thumb.getIconWidth();
                    int x = 64 - (iWidth / 2);
                    int y = 64 - (iHeight / 2);

                    g.drawImage(thumb.getImage(), x, y, null);
                    g.setColor(Color.lightGray);
                    if (x < 0) {
                        iWidth = 128;
                        x = 0;
                    }

                    if (y < 0) {
                        iHeight = 128;
                        y = 0;
                    }

                    g.drawRect(x, y, iWidth-1, iHeight-1);

                    icon = new ImageIcon(bi);
                    bIsDefaultIcon = false;
                    dIconSize.width = iWidth;
                    dIconSize.height = iHeight;
                }

            }
            catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }
        MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
        if(mimeType == null)
            mimeType = UNKNOWN_MIME_TYPE;
        String resourceOtherTypeInfo = resourceInfo.getResourceOtherTypeInfo();
        boolean bIsAlias = mimeType.getMajorType().equals("x-nlk-alias");
        if(bIsAlias){
            Object targetMimeTypeObj = resourceInfo.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
            if(targetMimeTypeObj instanceof String){
                try{
                    mimeType = new MIMEType((String)targetMimeTypeObj);
                }catch(InvalidParameterXcp e){
                    e.printStackTrace();
                }
            }else if(targetMimeTypeObj instanceof MIMEType){
                mimeType = (MIMEType)targetMimeTypeObj;
            }else
                mimeType = UNKNOWN_MIME_TYPE;

            resourceOtherTypeInfo = (String)resourceInfo.get(ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY);
            if(mimeType == null){
                mimeType = UNKNOWN_MIME_TYPE;
                resourceOtherTypeInfo = null;
            }
        }

        // Get the icon for this resource info...
        if(icon == null){
            icon = (ImageIcon)_htThumbnails.get(mimeType.toString());
            if(icon == null)
                icon = (ImageIcon)_htThumbnails.get("x-unknown/x-unknown");
        }
        boolean bIsACmap = mimeType.getMajorType().equals("x-cmap");
        boolean bIsRootMap = bIsACmap && (resourceInfo.get(ROOT_MAP_KEY) != null);
        boolean bIsImage = !bIsACmap && mimeType.getMajorType().equals("image");
        boolean bIsClipArt = bIsImage && (resourceOtherTypeInfo != null) && (-1 != resourceOtherTypeInfo.indexOf("CLIP_ART"));
        if(bIsAlias || bIsClipArt || bIsRootMap ||
           (!bIsDefaultIcon && (bIsACmap || bIsImage))){
            // Create the rendering context...
            int iWidth = icon.getIconWidth();
            int iHeight = icon.getIconHeight();
            BufferedImage bi = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = bi.createGraphics();
            g2d.drawImage(icon.getImage(), 0, 0, null);
            if(bIsRootMap){
                _biTMBRootMapMask = getMask(_biTMBRootMapMask, "images/thumbnails/mask_home.png");
                g2d.drawImage(_biTMBRootMapMask, 0, iHeight-_biTMBRootMapMask.getHeight(), null);
            }
            else if(!bIsDefaultIcon){
                if(bIsACmap){
                _biTMBCmapMask = getMask(_biTMBCmapMask, "images/thumbnails/mask_cmap.png");
                g2d.drawImage(_biTMBCmapMask, iWidth-_biTMBCmapMask.getWidth(),
                              iHeight-_biTMBCmapMask.getHeight(), null);
            }else if(bIsImage){
                _biTMBImageMask = getMask(_biTMBImageMask, "images/thumbnails/mask_image.png");
                g2d.drawImage(_biTMBImageMask, iWidth-_biTMBImageMask.getWidth(),
                              iHeight-_biTMBImageMask.getHeight(), null);
                if(bIsClipArt){
                    _biTMBClipArtMask = getMask(_biTMBClipArtMask, "images/thumbnails/mask_clipart.png");
                    g2d.drawImage(_biTMBClipArtMask, iWidth-_biTMBClipArtMask.getWidth(),
                                  iHeight-_biTMBClipArtMask.getHeight(), null);
                }
                }
            }else if(bIsClipArt){
                _biTMBClipArtDefaultMask = getMask(_biTMBClipArtDefaultMask, "images/thumbnails/mask_clipart_default.png");
                g2d.drawImage(_biTMBClipArtDefaultMask, iWidth-_biTMBClipArtDefaultMask.getWidth(),
                              iHeight-_biTMBClipArtDefaultMask.getHeight(), null);
            }
            if(bIsAlias){
                _biTMBAliasMask = getMask(_biTMBAliasMask, "images/thumbnails/mask_shortcut.png");
                g2d.drawImage(_biTMBAliasMask, 0, iHeight-_biTMBAliasMask.getHeight(), null);
            }
            g2d.dispose();
            icon = new ImageIcon(bi);
        }
        return icon;
    }

    /**
     * Returns PNG bytes for a resource's HTTP thumbnail. quality is passed to ImageUtils only when
     * a new encoding is made.
     */
    public static byte[] getThumbnailIconBytesAsPNG(ResourceInfo resourceInfo , float quality){
        ImageIcon ii = getThumbnailIconForHttp(resourceInfo);
        // An ExtImageIcon already holds encoded bytes, so they are returned without encoding
        // again.
        if(ii instanceof ExtImageIcon)
            return ((ExtImageIcon)ii).getBytes();
        Image i = ii.getImage();
        // Composites built in this class wrap a BufferedImage, which is a RenderedImage, so they
        // are encoded here.
        if(i instanceof RenderedImage)
            return ImageUtils.getImageBytes((RenderedImage)i, "png", quality);
        // Any other image type falls back to the bytes of the unknown-type thumbnail entry.
        ii = (ImageIcon)_htThumbnails.get("x-unknown/x-unknown");
        return ((ExtImageIcon)ii).getBytes();
    }


    /**
     * Lazy mask loader. A non-null bi is returned unchanged, and callers assign the result back to
     * their static field, so each mask file is read once.
     */
    protected static BufferedImage getMask(BufferedImage bi, String path){
        if(bi != null)
            return bi;
        if(path != null){

            try {
                // The path is relative, so Class.getResourceAsStream looks for it under the
                // nlk/util package.
                InputStream is = _internalMapperObj.getClass().getResourceAsStream(path);
                bi = ImageUtils.loadImage(is);
            }
            catch (Exception xcp) {
                xcp.printStackTrace();
                bi = null;
            }
        }

        // A missing or unreadable mask becomes a transparent 10x10 image. The caller stores it, so
        // the failed load is not repeated, and drawing it at (width - 10, height - 10) shows
        // nothing.
        if (bi == null) {
            System.out.println("*** Unable to load the mask at: "+path);
            bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        }
        return bi;
    }

    /**
     * Clip-art mask for getResourceIcon. It is loaded by its own code in that method rather than
     * through getMask.
     */
    protected static BufferedImage _biClipArtMask = null;

    /**
     * Thumbnail overlay masks, one per mark. Each starts null and is filled by getMask on first
     * use.
     */
    private static BufferedImage _biTMBRootMapMask;
    protected static BufferedImage _biTMBAliasMask = null;
    protected static BufferedImage _biTMBClipArtDefaultMask = null;
    protected static BufferedImage _biTMBClipArtMask = null;
    protected static BufferedImage _biTMBCmapMask = null;
    protected static BufferedImage _biTMBImageMask = null;

    /**
     * returns the Icon used for the root map
     */
    public static ImageIcon getRootMapIcon()
    {
        // No field holds this icon, so every call goes to ImageLoader. A missing image gives null.
        try {
            return ImageLoader.getImageAsImageIcon(_internalMapperObj, "rootMap.gif", "mini");
        }
        catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /**
     * returns the Icon used for a user's home folder
     */
    public static ImageIcon getHomeFolderIcon()
    {
        try {
            return ImageLoader.getImageAsImageIcon(_internalMapperObj, "cloudFolder.png", "mini");
        }
        catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            return null;
        }
    }
    /**
     * returns the thumbnail used for a user's home folder
     */
    public static ImageIcon getHomeFolderThumbnail()
    {
        // Unlike getHomeFolderIcon, this result is kept in a field after the first successful
        // load. Any exception returns null and leaves the field empty.
        try {
            if(_homeFolderThumbnail == null)
                _homeFolderThumbnail = ImageLoader.getImageAsImageIcon(_internalMapperObj, "cloudFolder.png", "thumbnails");
            return _homeFolderThumbnail;
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }
    /**
     * returns the Icon used for a MapOfMaps
     */
    public static ImageIcon getMapOfMapsIcon()
    {
        try {
            return ImageLoader.getImageAsImageIcon(_internalMapperObj, "mapOfMaps.gif", "mini");
        }
        catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the named image from the "mini" folder and wraps its raw bytes. Any failure, including
     * a missing image, returns null.
     */
    public static ExtImageIcon getIcon(String imageName)
    {
        try {
            byte[] bytes = ImageLoader.getImageAsByteArray(_internalMapperObj, imageName, "mini");
            return new ExtImageIcon(bytes);
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    public static ExtImageIcon getAssociatedIcon(MIMEType mimeType)
    {
        if(mimeType == null)
            throw new NullPointerException("mimeType");
        // The type is turned into its toString() form and looked up like any other key.
        return getAssociatedIcon(mimeType.toString());
    }

    public static ExtImageIcon getAssociatedIcon(String majorType, String minorType)
    {
        // Joins the two parts with a slash, so ("image", "png") looks up "image/png".
        return getAssociatedIcon(majorType+"/"+minorType);
    }

    public static ExtImageIcon getAssociatedIcon(String key)
    {
        // A null key gets the unknown-type icon, not an exception.
        if(key == null)
            return (ExtImageIcon)_cachedExtIcons.get("x-unknown/x-unknown");

        // Persistent ones first...
        ExtImageIcon icon = (ExtImageIcon)_persistentExtIcons.get(key.toLowerCase());
        // The regular table is read only on a miss in the persistent one, so a persistent mapping
        // hides a regular mapping with the same lowercased key. Both reads go through
        // IconHashtable.get and may load the icon on first use.
        if(icon == null)
            icon = (ExtImageIcon)_cachedExtIcons.get(key.toLowerCase());
        if (icon == null) {
            // If the unknown entry itself was never registered, the result is null.
            icon = (ExtImageIcon)_cachedExtIcons.get("x-unknown/x-unknown");

        }
        return icon;
    }

    /**
     * Renders an Icon for an alias of the given target type. This is actually
     * a compound Icon of the target type's icon plus the shortcut symbol...
     */
    public static ImageIcon getAssociatedAliasIcon(MIMEType targetMIMEType)
    {
        // A null target uses the unknown type's icon as its base.
        String mimeTypeString = "x-unknown/x-unknown";

        if (targetMIMEType != null) {
            mimeTypeString = targetMIMEType.toString().toLowerCase();

        }

        // Cached? If so, use it.
        ImageIcon icon = (ImageIcon)_cachedAliasIcons.get(mimeTypeString);

        // Composites are cached per lowercased type string, so "Image/PNG" and "image/png" share
        // one entry.
        if (icon == null) {
            // Not cached, so build the image composite...
            icon = getAssociatedIcon(mimeTypeString);
            // The base icon is drawn onto a new ARGB image with the shortcut mark, and that image
            // is what the cast below reads.
            icon = addShortcutSymbolToIcon(icon);

            // Encode this as a PNG and wrap the bytes so the icon
            // carries its encoded form.
            BufferedImage bi = (BufferedImage)icon.getImage();
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            try {
                // Encoding to PNG lets the cached icon carry its bytes. If encoding fails, the
                // composite is returned uncached and is rebuilt on the next call.
                ImageIO.write(bi, "png", baos);
                baos.flush();
                baos.close();

                byte[] bytes = baos.toByteArray();

                icon = new ExtImageIcon(bytes);
                _cachedAliasIcons.put(mimeTypeString, icon);
            }
            catch (Exception xcp) {
                xcp.printStackTrace();
            }
        }

        return icon;
    }

    /**
     * Shortcut mark image. It is loaded on the first call to addShortcutSymbolToIcon and reused
     * after that.
     */
    protected static ImageIcon _shortcutIcon = null;
    /**
     * Takes an ImageIcon that doesnt contain the shortcut icon add the shortcut
     * icon to it.
     */
    public static ImageIcon addShortcutSymbolToIcon(ImageIcon icon)
    {
        try {
            // If the load fails, the exception is caught below and the input icon is returned
            // without a mark.
            if (_shortcutIcon == null) {
                _shortcutIcon = ImageLoader.getImageAsImageIcon(_internalMapperObj, "shortcut.gif", "mini");
            }

            // Ok create a buffered image and render the target's guts...
            Image iconImage = icon.getImage();
            // The canvas takes the base image's size, so the result never grows beyond it.
            BufferedImage newImage = new BufferedImage(iconImage.getWidth(null),
                                                              iconImage.getHeight(null),
                                                              BufferedImage.TYPE_INT_ARGB);
            Graphics g = newImage.createGraphics();
            g.drawImage(iconImage, 0, 0, null);

            // Now add the shortcut icon in the lower left corner...
            Image shortcutImage = _shortcutIcon.getImage();

            // The mark sits at the bottom-left: for a 16x16 icon and a 10x8 mark, y = 16 - 8 = 8.
            int height = (iconImage.getHeight(null)-shortcutImage.getHeight(null));

            // Put it on the lower left corner...
            g.drawImage(shortcutImage, 0, height, null);

            // Create the result...
            icon = new ImageIcon(newImage);
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
        }

        // On any exception the icon passed in is returned unchanged.
        return icon;
    }

    /**
     * Returns a default place image...
     */
    public static ImageIcon getPlacesIcon()
    {
        // Same as asking for the "up" status.
        return getPlacesIcon("up");
    }

    private static ImageIcon _upPlaceIcon = null;
    private static ImageIcon _downPlaceIcon = null;
    private static ImageIcon _tryingPlaceIcon = null;
    private static ImageIcon _cmapHeadIcon = null;
    /**
     * Returns the small icon for a place's status, using the same status words as
     * getPlaceThumbnail. Only ImageNotFoundXcp is caught here, so a null status throws to the
     * caller.
     */
    public static ImageIcon getPlacesIcon(String status)
    {
        try {
            if (status.equals("up")) {
                if (_upPlaceIcon == null) {
                    _upPlaceIcon = ImageLoader.getImageAsImageIcon(_internalMapperObj, "worldFolder.gif", "mini");
                }

                return _upPlaceIcon;
            }
            else if (status.equals("trying") || status.equals("havent_tried")) {
                if (_tryingPlaceIcon == null) {
                    _tryingPlaceIcon = ImageLoader.getImageAsImageIcon(_internalMapperObj, "havent_tried_place.gif", "mini");
                }

                return _tryingPlaceIcon;
            }
            else {
                if (_downPlaceIcon == null) {
                    _downPlaceIcon = ImageLoader.getImageAsImageIcon(_internalMapperObj, "down_place.gif", "mini");
                }

                return _downPlaceIcon;
            }

        }
        catch (ImageNotFoundXcp xcp) {
            xcp.printStackTrace();

            return null;
        }
    }

    public static ImageIcon getCMapHeadIcon()
    {
        // Loaded once. A failed load leaves the field null, so the next call tries again.
        if (_cmapHeadIcon == null) {
            try {
                _cmapHeadIcon = ImageLoader.getImageAsImageIcon(_internalMapperObj, "cmapHead.gif", "mini");

            }
            catch (ImageNotFoundXcp xcp) {
                // The failure is dropped silently and null is returned.
                _cmapHeadIcon = null;

            }
        }

        return _cmapHeadIcon;
    }

    /**
     * This method gets the keys for this hashtable and returns them. This will be a merge
     * of both persistent and initial keys.
     */
    public static Enumeration getKeys()
    {
        // The keys are read straight from the tables without calling get, so entries still holding
        // IconHandlers are listed too.
        Enumeration e = _cachedExtIcons.keys();

        // Merge the two key sets...
        Hashtable mergedKeys = new Hashtable();
        // One shared placeholder is used as the value, since only the keys matter. A key found in
        // both tables appears once in the result.
        Object placeHolder = new Object();
        while (e.hasMoreElements()) {
            mergedKeys.put(e.nextElement(), placeHolder);

        }

        Enumeration keysPer = _persistentExtIcons.keys();
        while (keysPer.hasMoreElements()) {
            mergedKeys.put(keysPer.nextElement(), placeHolder);

        }

        // The result comes from a new table, so later mappings do not change an enumeration
        // already returned.
        return mergedKeys.keys();
    }

    /**
     * This method returns just the resource group keys from the mapper.
     */
    public static Enumeration getResourceGroupKeys()
    {
        Vector resourceGrpKeys = new Vector();
        Enumeration orgKeys = getKeys();
        while (orgKeys.hasMoreElements()) {
            String key = (String)orgKeys.nextElement();
            // "rg2:" does not start with "rg:", because its third character is '2', so rollover
            // keys are never counted as group keys.
            if (key.startsWith(RG_IDENT)) {
                resourceGrpKeys.addElement(key);
            }
        }
        return resourceGrpKeys.elements();
    }

    /**
     * This method returns just the rollover resource group keys from the mapper.
     */
    public static Enumeration getRolloverResourceGroupKeys()
    {
        Vector rolloverKeys = new Vector();
        Enumeration orgKeys = getKeys();
        while (orgKeys.hasMoreElements()) {
            String key = (String)orgKeys.nextElement();
            // Only keys stored by the rollover branches of the group-mapping methods carry this
            // prefix.
            if (key.startsWith(RG_RO_IDENT)) {
                rolloverKeys.addElement(key);
            }
        }
        return rolloverKeys.elements();
    }

    /**
     * This method goes through all the keys and returns the non-resource
     * group type keys.
     */
    public static Enumeration getRegularKeys()
    {
        Vector keys = new Vector();
        Enumeration orgKeys = getKeys();
        while (orgKeys.hasMoreElements()) {
            String key = (String)orgKeys.nextElement();
            // The empty branches drop group and rollover keys. Of the rest, keys containing
            // "x-nlk-project" are left out.
            if (key.startsWith(RG_IDENT)) {
            }
            else if (key.startsWith(RG_RO_IDENT)) {
            }
            else if (key.indexOf("x-nlk-project") < 0) {
                keys.addElement(key);
            }
        }
        return keys.elements();
    }

    /**
     * This method goes through all the keys and returns the folder-mimeTypes.
     */
    public static Enumeration getFolderKeys()
    {
        Vector keys = new Vector();
        Enumeration orgKeys = getKeys();
        while (orgKeys.hasMoreElements()) {
            String key = (String)orgKeys.nextElement();
            // Same filtering as getRegularKeys, but it keeps only the keys that contain
            // "x-nlk-project".
            if (key.startsWith(RG_IDENT)) {
            }
            else if (key.startsWith(RG_RO_IDENT)) {
            }
            else if (key.indexOf("x-nlk-project") > -1) {
                keys.addElement(key);
            }
        }
        return keys.elements();
    }

    public static String getAssociatedResourceGroupKey(String mimeType)
    {
        // Persistent mappings win over regular ones. Keys are stored lowercased with the group
        // prefix, so mapping "Image/PNG" to group "Images" returns "rg:images", which
        // getAssociatedIcon can then look up. A null mimeType throws.
        String iconKey = (String)_persistentMimeTypeToResGrp.get(mimeType.toLowerCase());
        if(iconKey == null){
            iconKey = (String)_mimeTypeToResourceGroup.get(mimeType.toLowerCase());
            if (iconKey == null) {
                iconKey = "x-unknown/x-unknown";
            }
        }
        return iconKey;
    }

    /**
     * Registers a type in three tables: its display name, its icon and its group, with the group
     * stored under the "rg:" prefix.
     */
    public static void mapIconToMimeType(String mimeType, String niceName, ExtImageIcon icon, String resGrpName)
    {
        addUserFriendlyName(mimeType, niceName);
        mapIconToString(mimeType, icon);
        mapMimeTypeToResourceGroup(mimeType, RG_IDENT + resGrpName);
    }

    /**
     * Same as mapIconToMimeType, but writes to the persistent tables, which lookups check first.
     */
    public static void mapPersistentIconToMimeType(String mimeType, String niceName, ExtImageIcon icon, String resGrpName)
    {
        addPersistentUserFriendlyName(mimeType, niceName);
        mapPersistentIconToString(mimeType, icon);
        mapPersistentMimeTypeToResourceGroup(mimeType, RG_IDENT + resGrpName);
    }

    /**
     * Attaches the given icons to the given resource groups. The group prefix will
     * be added to this automatically. If an icon is null, it is NOT set.
     */
    public static void mapResourceGroupIcons(String resGrpName, String niceName, ExtImageIcon rgIcon, ExtImageIcon rollover)
    {
        // Nothing is stored for a null group name. A rollover is stored only together with a
        // non-null group icon.
        if (resGrpName != null) {
            if (niceName != null) {
                addUserFriendlyName(RG_IDENT + resGrpName, niceName);
            }

            if (rgIcon != null) {
                mapIconToString(RG_IDENT + resGrpName, rgIcon);

                if (rollover != null) {
                    mapIconToString(RG_RO_IDENT + resGrpName, rollover);
                }
            }
        }
    }

    public static void mapPersistentResourceGroupIcons(String resGrpName, String niceName, ExtImageIcon rgIcon, ExtImageIcon rollover)
    {
        if (resGrpName != null) {
            if (niceName != null) {
                addPersistentUserFriendlyName(RG_IDENT + resGrpName, niceName);
            }

            if (rgIcon != null) {
                mapPersistentIconToString(RG_IDENT + resGrpName, rgIcon);

                if (rollover != null) {
                    mapPersistentIconToString(RG_RO_IDENT + resGrpName, rollover);
                }
            }
        }
    }

    /**
     * Keys are lowercased so lookups that lowercase their key find them. A null key or icon is
     * ignored.
     */
    public static void mapIconToString(String key, ExtImageIcon icon)
    {
        if (key != null) {
            if (icon != null) {
                _cachedExtIcons.put(key.toLowerCase(), icon);
            }
        }
    }

    public static void mapPersistentIconToString(String key, ExtImageIcon icon)
    {
        if (key != null) {
            if (icon != null) {
                _persistentExtIcons.put(key.toLowerCase(), icon);
            }
        }
    }

    /**
     * Both the type and the group are lowercased. A null for either one throws.
     */
    public static void mapMimeTypeToResourceGroup(String mimeType, String resourceGroup)
    {
        _mimeTypeToResourceGroup.put(mimeType.toLowerCase(), resourceGroup.toLowerCase());
    }

    public static void mapPersistentMimeTypeToResourceGroup(String mimeType, String resourceGroup)
    {
        _persistentMimeTypeToResGrp.put(mimeType.toLowerCase(), resourceGroup.toLowerCase());
    }

    /**
     * A null display name falls back to the type string with its case as given, while the table
     * key is lowercased.
     */
    public static void addUserFriendlyName(String mimeType, String niceName)
    {
        if (niceName == null) {
            niceName = mimeType;
        }

        _htNiceName.put(mimeType.toLowerCase(), niceName);
    }

    public static void addPersistentUserFriendlyName(String mimeType, String niceName)
    {
        if (niceName == null) {
            niceName = mimeType;
        }

        _persistentHtNiceName.put(mimeType.toLowerCase(), niceName);
    }

    /**
     * Persistent names win. A type with no name in either table gives null.
     */
    public static String getUserFriendlyName(String mimeType)
    {
        String niceName = (String)_persistentHtNiceName.get(mimeType.toLowerCase());
        if(niceName == null)
            niceName = (String)_htNiceName.get(mimeType.toLowerCase());
        return niceName;
    }

    /**
     * Prefix for resource-group keys in the icon and name tables.
     */
    public static String RG_IDENT = "rg:";

    /**
     * Prefix for rollover icon keys of resource groups.
     */
    public static String RG_RO_IDENT = "rg2:";

    /**
     * Resource entry key marking a map as the root map, which selects the root-map icon and home
     * mark.
     */
    public static String ROOT_MAP_KEY = "rootMapKMRef";

    /**
     * Resource entry key marking a map-of-maps folder, which selects its own icon in
     * getResourceIcon.
     */
    public static String MAP_OF_MAPS_KEY = "momFolderRef";

    /**
     * Shared instance used for resource loading and for creating the inner helper objects.
     */
    private static IconMapper _internalMapperObj = new IconMapper();
    /**
     * Deferred icon reference placed in the tables by load. It records the loader, the image path
     * and whether the image is a thumbnail, and asks the loader only when getIcon is called.
     */
    protected class IconHandler{
        public IconHandler(MappingsLoader loader, String path, boolean bIsThumbnail){
            _loader = loader;
            _path = path;
            _bIsThumbnail = bIsThumbnail;
        }
        public ImageIcon getIcon(){
            ImageIcon icon = null;
            // With no loader or no path the result is null, which makes IconHashtable.get drop the
            // entry.
            if((_loader != null) && (_path != null)){
                if(_bIsThumbnail)
                    icon =  _loader.getThumbnail(_path);
                else
                    icon = _loader.getIcon(_path);
            }
            return icon;
        }
        public MappingsLoader _loader = null;
        public String _path = null;
        public boolean _bIsThumbnail = false;
    }
    /**
     * Hashtable that lazily resolves IconHandler entries into icons on lookup.
     */
    protected class IconHashtable extends Hashtable{
        public IconHashtable(){
            super();
        }
        public IconHashtable(int iSize){
            super(iSize);
        }
        /**
         * On first lookup a stored handler is asked for its icon. A non-null icon replaces the
         * handler, so later lookups return it directly; a null result removes the key, so the next
         * lookup misses.
         */
        public Object get(Object key){
            Object retObj = super.get(key);
            if(retObj instanceof IconHandler){
                retObj = ((IconHandler)retObj).getIcon();
                if(retObj != null)
                    put(key, retObj);
                else
                    remove(key);
            }
            return retObj;
        }
    }


    protected static int _iNumIconsCached = 1;
    /**
     * Static fields initialize in textual order, so _internalMapperObj, declared above, already
     * exists when these inner tables are created. Moving it below them would make this line throw
     * during class initialization.
     */
    private static Hashtable _htThumbnails = _internalMapperObj.new IconHashtable();

    /**
     * Regular icon table, read after _persistentExtIcons. Values are ExtImageIcons or IconHandlers
     * that are not resolved yet.
     */
    private static Hashtable _cachedExtIcons = _internalMapperObj.new IconHashtable();
    /**
     * Clip-art composites keyed by "major/minor", filled by getResourceIcon.
     */
    private static Hashtable _cachedExtClipArtIcons = new Hashtable();
    /**
     * Lowercased type to lowercased "rg:" group key.
     */
    private static Hashtable _mimeTypeToResourceGroup = new Hashtable();
    private static Hashtable _htNiceName = new Hashtable(); // key==>MIME_TYPE, value==>String (nice name)
    private static Hashtable _persistentHtNiceName = new Hashtable(); // key==>MIME_TYPE, value==>String (nice name)
    /**
     * Persistent counterpart of _mimeTypeToResourceGroup, checked first.
     */
    private static Hashtable _persistentMimeTypeToResGrp = new Hashtable();
    /**
     * Persistent icon table, checked before _cachedExtIcons in getAssociatedIcon.
     */
    private static Hashtable _persistentExtIcons = _internalMapperObj.new IconHashtable();
    /**
     * Alias composites keyed by lowercased type string, filled by getAssociatedAliasIcon.
     */
    private static Hashtable _cachedAliasIcons = new Hashtable();
    /**
     * Reads mappings from the loader's stream. A marker line names the record kind and the next
     * line holds its "|"-separated fields; "END" stops reading. Images are not read now, so the
     * loader must still be usable when a handler first resolves.
     */
    public static void load(final MappingsLoader loader,
                            final boolean isPersistent){
        try {
            // The stream is decoded with the platform default charset.
            InputStreamReader isr = new InputStreamReader(loader.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            boolean readFile = true;
            while (readFile) {
                String test = br.readLine();
                // Markers are matched ignoring case. Any other line is skipped.
                if(test.equalsIgnoreCase("END"))
                    readFile = false;
                else if(test.equalsIgnoreCase("MIMETYPE_ICON")){
                    // read the next line
                    String data = br.readLine();
                    // create a StringTokenizer for the line
                    StringTokenizer st = new StringTokenizer(data,"|");
                    // get the pieces from the static resource
                    String mimeType = st.nextToken();
                    // A MIMETYPE_ICON data line needs five fields: type|name|icon path|thumbnail
                    // path|group. StringTokenizer skips empty fields, so "a||b" yields two tokens,
                    // which shifts the later fields.
                    String friendlyName = st.nextToken();
                    String imagePath = st.nextToken();
                    String thumbnail = st.nextToken();
                    String resGrp = st.nextToken();
                    // map them
                    mapMimeTypeIcons(mimeType,
                                     friendlyName, // friendlyName
                                     _internalMapperObj.new IconHandler(loader, imagePath, false),
                                     _internalMapperObj.new IconHandler(loader, thumbnail, true),
                                     resGrp,
                                     isPersistent);
                }else if(test.equalsIgnoreCase("RESOURCE_GROUP_DEF")){
                    // read the next line
                    String data = br.readLine();
                    // create a StringTokenizer for the line
                    StringTokenizer st = new StringTokenizer(data,"|");
                    // get the pieces from the static resource
                    String mimeType = st.nextToken();
                    // A RESOURCE_GROUP_DEF data line needs four fields: group|name|icon
                    // path|rollover path. The first one is the group name, despite the variable
                    // name.
                    String friendlyName = st.nextToken();
                    String imagePath = st.nextToken();
                    String rollOverImagePath = st.nextToken();
                    // map them
                    mapResGrpIcons(mimeType,
                                   friendlyName, // friendlyName
                                   _internalMapperObj.new IconHandler(loader, imagePath, false),
                                   _internalMapperObj.new IconHandler(loader, rollOverImagePath, false),
                                   isPersistent);
                }
            }
        }
        catch (Exception e) {
            // Too few fields or any other exception ends the whole load here. Records read before
            // the failure stay registered.
            e.printStackTrace();
        }
    }
    /**
     * Stores icons as plain Objects, so IconHandlers can go into the tables and be resolved later
     * by IconHashtable.get.
     */
    protected static  void mapMimeTypeIcons(String mimeType, String niceName, Object icon, Object thumbnail, String resGrpName, boolean isPersistent)
    {
        if(isPersistent){
            addPersistentUserFriendlyName(mimeType, niceName);
            _persistentExtIcons.put(mimeType.toLowerCase(), icon);
            mapPersistentMimeTypeToResourceGroup(mimeType, RG_IDENT + resGrpName);
        }else{
            addUserFriendlyName(mimeType, niceName);
            _cachedExtIcons.put(mimeType.toLowerCase(), icon);
            mapMimeTypeToResourceGroup(mimeType, RG_IDENT + resGrpName);
        }
        // Thumbnails go into one shared table whatever isPersistent is, and the key is the type as
        // given, not lowercased.
        if(thumbnail != null && mimeType != null)
            _htThumbnails.put(mimeType,thumbnail);
    }
    /**
     * Same rules as mapResourceGroupIcons, but the icon and rollover may be unresolved handlers
     * and isPersistent chooses the target tables.
     */
    protected static void mapResGrpIcons(String resGrpName, String niceName, Object rgIcon, Object rollover, boolean isPersistent){
        if (resGrpName != null) {
            if (niceName != null) {
                if(isPersistent)
                    addPersistentUserFriendlyName(RG_IDENT + resGrpName, niceName);
                else
                    addUserFriendlyName(RG_IDENT + resGrpName, niceName);
            }

            // As in mapResourceGroupIcons, a rollover is stored only when a group icon is present.
            if (rgIcon != null) {
                String key = RG_IDENT + resGrpName;
                if(isPersistent)
                    _persistentExtIcons.put(key.toLowerCase(), rgIcon);
                else
                    _cachedExtIcons.put(key.toLowerCase(), rgIcon);
                if (rollover != null) {
                    String key2 = RG_RO_IDENT + resGrpName;
                    if(isPersistent)
                        _persistentExtIcons.put(key2.toLowerCase(), rollover);
                    else
                        _cachedExtIcons.put(key2.toLowerCase(), rollover);
                }
            }
        }
    }
}
