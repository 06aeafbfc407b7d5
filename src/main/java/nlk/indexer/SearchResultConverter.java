/*
 * Turns XML search-hit text into ResourceSearchResult objects, and those objects into ResourceInfo
 * records. fromXML pulls each field with XMLResult.getXML and substitutes defaults for missing or
 * malformed values rather than failing. toResourceInfo reads the result's fields and indexed data,
 * normalises them, and copies only the non-null ones into a new ResourceInfo. getCounter and
 * isSentinel let a caller read numeric counters from the same XML and recognise marker results
 * whose name is a status rather than a real hit.
 */
package nlk.indexer;

import java.util.Locale;
import java.util.Vector;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;

import us.quadenia.util.Base64Transcoders;

/**
 * Converts XML to SearchResults and ResourceSearchResults
 */
public class SearchResultConverter {

    /**
     * Gets a ResourceSearchResult from a blob of XML
     *
     * @param xml XML
     * @return ResourceSearchResult from that XML
     */
    public static ResourceSearchResult fromXML(String xml) {
        // A null input yields null rather than an empty result.
        if (xml == null) {
            return null;
        }
        String sid = XMLResult.getXML(xml, "sid");
        String pid = XMLResult.getXML(xml, "pid");
        // The origrid element is preferred, and rid is read only when origrid is absent, so
        // origrid's value is what ends up as the result's rid.
        String rid = XMLResult.getXML(xml, "origrid");
        if (rid == null) {
            rid = XMLResult.getXML(xml, "rid");
        }
        String name = XMLResult.getXML(xml, "title");
        String desc = XMLResult.getXML(xml, "description");
        String mimeType = XMLResult.getXML(xml, "mimetype");
        // A missing mimetype gets a generic placeholder type. A value that MIMEType rejects leaves
        // mt null, and toResourceInfo later skips a null type.
        if (mimeType == null) {
            mimeType = "x-unknown/x-unknown";
        }
        MIMEType mt = null;
        try {
            mt = new MIMEType(mimeType);
        } catch (InvalidParameterXcp xcp) {
        }
        // The score stays 0 when the element is missing or is not a float; for example, "abc"
        // gives 0.0.
        Float score = 0f;
        String scoreStr = XMLResult.getXML(xml, "score");
        if (scoreStr != null) {
            try {
                score = Float.parseFloat(scoreStr);
            } catch (NumberFormatException e) {
			}
        }

        ResourceSearchResult rsr = new ResourceSearchResult(name, desc, mt,
                sid, pid, rid, score, null, XMLResult.getDefaultRSRInfo(xml));

        // A thumbnail that fails Base64 decoding is dropped silently, leaving the result without
        // thumbnail bytes.
        String thumbnail = XMLResult.getXML(xml, "thumbnail");
        if (thumbnail != null) {
            try {
                rsr.setThumbnailBytes(Base64Transcoders.convertB64StringToByteArray(thumbnail));
            } catch (Exception xcp) {
            }
        }

        return rsr;
    }

    /**
     * Returns the trimmed integer value of the named element, or -1 when the element is absent or
     * not an integer; for example, " 42 " gives 42 and "4x" gives -1.
     */
    public static int getCounter(String xml, String field) {
        String value = XMLResult.getXML(xml, field);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException xcp) {
            return -1;
        }
    }

    /**
     * A null result counts as a sentinel and a result with a null name does not. Otherwise only
     * the three marker names match, compared case-sensitively.
     */
    public static boolean isSentinel(ResourceSearchResult rsr) {
        if (rsr == null) {
            return true;
        }
        String name = rsr.getName();
        if (name == null) {
            return false;
        }
        return (name.equals("finalResult")
                || name.equals("tooManyBoolean")
                || name.equals("generalParseError"));
    }

    /**
     * Any exception from the indexed-data lookup becomes null, so one unreadable field does not
     * abort the whole conversion.
     */
    private static String getIndexedDataSafe(ResourceSearchResult rsr,
                                             String field) {
        try {
            return rsr.getIndexedData(field);
        } catch (Exception xcp) {
            return null;
        }
    }

    /**
     * given ResourceSearchResult return ResourceInfo
     */
    public static ResourceInfo toResourceInfo(ResourceSearchResult rsr) {

        // This stays null on every failure path: a missing rid or sid, a null rsr, or any
        // exception thrown inside the try.
        ResourceInfo ri = null;

        try {
            String sid = rsr.getSid();
            String pid = rsr.getPid();
            String rid = rsr.getRid();
            if (rid == null || sid == null) {
                return null;
            }
            sid = sid.trim();
            // A sid starting with s or S has its first two characters replaced by "S:", so "s:17"
            // and "S-17" both become "S:17". A one-character sid makes substring throw, and the
            // catch turns that into a null result.
            if (sid.toLowerCase().startsWith("s")) {
                sid = "S:" + sid.substring(2);
            }
            String name = rsr.getName();
            String desc = rsr.getDesc();
            MIMEType mt = rsr.getMIMEType();
            String owner = getIndexedDataSafe(rsr, "owner");
            String creator = getIndexedDataSafe(rsr, "creator");
            String otherTypeInfo = getIndexedDataSafe(rsr, "otherinfo");
            String keywords = getIndexedDataSafe(rsr, "keywords");
            String created = getIndexedDataSafe(rsr, "created");
            String modified = getIndexedDataSafe(rsr, "modified");
            byte[] thumbnail = rsr.getThumbnailBytes();
            String locale = getIndexedDataSafe(rsr, "locale");
            String server = getIndexedDataSafe(rsr, "server");
            String folderPath = getIndexedDataSafe(rsr, "folderPath");
            String realMimeType =
                    getIndexedDataSafe(rsr, "realMimeType");
            String realOtherTypeInfo =
                    getIndexedDataSafe(rsr, "realOtherinfo");
            String location = rsr.getLocation();

            ri = new ResourceInfo(new ObjectId(rid.trim()));
            // The new resource id is set to the same id the record was created with.
            ri.setNewResourceId(ri.getId());
            ri.cacheServerId(new ObjectId(sid));
            if (pid != null) {
                ri.cacheProjectId(new ObjectId(pid.trim()));
            }
            if (name != null) {
                ri.setResourceName(name.trim());
            }
            if (desc != null) {
                ri.setResourceDescription(desc.trim());
            }
            if (mt != null) {
                ri.setResourceMIMETypeRef(mt);
            }
            if (creator != null) {
                ri.setResourceCreator(creator.trim());
            }
            if (owner != null) {
                ri.setResourceOwner(owner.trim());
            }
            if (otherTypeInfo != null) {
                // After a single trim, leading "null" prefixes are stripped repeatedly, and then
                // only the first "clip_art" is upper-cased in place; 8 is the length of
                // "clip_art". For example, "nullnullclip_art;x" becomes "clip_art;x" and then
                // "CLIP_ART;x".
                for (otherTypeInfo = otherTypeInfo.trim();
                     otherTypeInfo.startsWith("null"); ) {
                    otherTypeInfo = otherTypeInfo.substring(4);
                }
                int index = otherTypeInfo.indexOf("clip_art");
                if (index != -1) {
                    otherTypeInfo = otherTypeInfo.substring(0, index) +
                            "CLIP_ART" + ((index + 8 >= otherTypeInfo.length()) ?
                            "" : otherTypeInfo.substring(index + 8));
                }

                ri.setResourceOtherTypeInfo(otherTypeInfo);
            }
            if (keywords != null) {
                // Splitting on a single space keeps empty entries for runs of spaces, so "a  b"
                // gives three keywords: "a", "" and "b".
                String[] args = keywords.trim().split(" ");
                Vector keywordList = new Vector(args.length);
                for (int i = 0; i < args.length; i++) {
                    keywordList.add(args[i]);
                }
                ri.setKeywords(keywordList);

            }
            // An unparsable creation date is ignored silently. Bad modified dates and locales
            // below are also skipped, but they print a stack trace.
            if (created != null && created.trim().length() > 0) {
                try {
                    ri.setTimeResourceAddedRef(new ExtDate(created.trim()));
                } catch (Exception xcp) {
                }
            }
            if (modified != null && modified.trim().length() > 0) {
                try {
                    ri.setTimeResourceModifiedRef(new ExtDate(modified.trim()));
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
            if (locale != null && locale.trim().length() > 0) {
                try {
                    ri.setLocale(new java.util.Locale(locale.trim()));
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
            if (thumbnail != null) {
                ri.setThumbnail(thumbnail);
            }
            // The server and folder path are joined without a separator and stored as a transient
            // value.
            if (server != null && folderPath != null) {
                ri.putTrans("ResSvrFldrPath",
                        server.trim() + folderPath.trim());
            }
            // The alias-target type info is stored only when a non-blank real MIME type is
            // present, and it is stored even if parsing that MIME type fails.
            if (realMimeType != null && realMimeType.trim().length() > 0) {
                realMimeType = realMimeType.trim();
                try {
                    ri.put(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY,
                            new MIMEType(realMimeType));
                } catch (InvalidParameterXcp xcp) {
                    System.out.println("RealMIMEType = " + realMimeType);
                    xcp.printStackTrace();
                }
                if (realOtherTypeInfo != null
                        && realOtherTypeInfo.trim().length() > 0) {
                    ri.put(ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY,
                            realOtherTypeInfo);
                }
            }
            if (location != null) {
                ri.setFilename(location);
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
            ri = null;
        }
        return ri;
    }

}
