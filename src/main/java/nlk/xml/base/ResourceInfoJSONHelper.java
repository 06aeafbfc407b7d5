/*
 * Maps ResourceInfo metadata to and from a JSON object with fixed hyphenated keys. toJSON writes
 * the id and title, then adds each optional field only when its value is present. It groups
 * creator, owner and author into nested objects and turns keywords, locale and timestamps into
 * strings. The three toJSON overloads differ only in how the optional path array is supplied.
 * fromJSON reads the same keys back and requires resource-id and title; bad dates, language or
 * size only print a warning to stderr, and every other failure becomes InvalidParameterXcp. The
 * private parsers reverse the string forms that toJSON produces.
 */
package nlk.xml.base;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceInfoJSONHelper {
	
	/**
	 * Shared formatter for outgoing timestamps. It renders each instant with the offset of the JVM
	 * default zone, so the text differs between machines in different zones, but it parses back to
	 * the same instant.
	 */
	private static final DateTimeFormatter ISO_FORMATTER =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault());


    // Converts java.util.Date to ISO string or null if null
    private static String formatDateTime(Date date) {
        // Null maps to null so an absent date needs no special case; the callers below already
        // skip null dates.
        if (date == null) return null;
        // The formatter cannot read a Date directly, so the value is converted to an Instant
        // first; ExtDate values reach this method as Dates.
        return ISO_FORMATTER.format(date.toInstant());
    }
	
		/**
		   * Builds the path to a resource as a JSON array of name/url objects,
		   * walking the given vector from its last element to its first.
		   * @return JSONArray
		   * @throws JSONException 
		   */
		  public static JSONArray getJsonPathToResource(Vector resourceInfoPath) throws JSONException
		  {
		      // path
		      JSONArray jsonPath = new JSONArray();
		      // Iterates backwards, so the vector [A, B, C] becomes the array [C, B, A]; every
		      // element must be a ResourceInfo or the cast fails.
		      for (int i = resourceInfoPath.size() - 1; i >= 0; i--)
		      {
		          ResourceInfo riElement = (ResourceInfo) resourceInfoPath.get(i);
		          JSONObject pathObj = new JSONObject();
		          // org.json's put removes a key whose value is null, so a path entry may lack
		          // "name" or "url".
		          pathObj.put("name", riElement.getResourceName());
		          pathObj.put("url", riElement.getURLToResource());
		          jsonPath.put(pathObj);
		      }
		      return jsonPath;
		  }

    

public static JSONObject toJSON(ResourceInfo info) throws JSONException {
    // The cast selects the JSONArray overload; a bare null literal would be ambiguous between the
    // Vector and JSONArray overloads.
    return  toJSON(info, (JSONArray) null );
}

public static JSONObject toJSON(ResourceInfo info, Vector resourceInfoPath) throws JSONException {
    
    // A null vector produces no "path" key at all, while an empty vector produces an empty "path"
    // array.
    return toJSON(info, (resourceInfoPath  == null) ? null : getJsonPathToResource(resourceInfoPath));
}     

    public static JSONObject toJSON(ResourceInfo info, JSONArray pathToResource) throws JSONException {
        // Checked first so that a null info fails with a named NullPointerException before any
        // JSON is built.
        if (info == null) throw new NullPointerException("info");

        JSONObject json = new JSONObject();
 
        if(pathToResource != null) {
        	json.put("path", pathToResource);
        }
        
        // Mandatory/essential fields
        json.put("resource-id", info.getResourceId().toString());
        // Title here and filename further down are put without a null check, so because put drops
        // null values, either key can still be missing from the output.
        json.put("title", info.getResourceName());

        // Optional fields
        if (info.getResourceMIMETypeRef() != null)
            json.put("mime-type", info.getResourceMIMETypeRef().toString());

        if (info.getResourceDescription() != null)
            json.put("description", info.getResourceDescription());

        if (info.getURLToResource() != null)
            json.put("url", info.getURLToResource());

        // Creator
        JSONObject creator = new JSONObject();
        // The creator object is built in advance and attached only if at least one of name, email
        // or organization was set; owner and author below get the same result by testing before
        // they build.
        boolean hasCreatorInfo = false; // Flag to check if we need to add 'creator' field
        if (info.getResourceCreator() != null) {
            creator.put("full-name", info.getResourceCreator());
            hasCreatorInfo = true;
        }
        if (info.getResourceCreatorEmail() != null) {
            creator.put("email", info.getResourceCreatorEmail());
            hasCreatorInfo = true;
        }
        if (info.getResourceCreatorOrganization() != null) {
            creator.put("org", info.getResourceCreatorOrganization());
            hasCreatorInfo = true;
        }
        if (hasCreatorInfo) {
            json.put("creator", creator);
        }

        // Owner
        if (info.getResourceOwner() != null ||
            info.getResourceOwnerEmail() != null ||
            info.getResourceOwnerOrganization() != null) {

            JSONObject owner = new JSONObject();
            if (info.getResourceOwner() != null) owner.put("full-name", info.getResourceOwner());
            if (info.getResourceOwnerEmail() != null) owner.put("email", info.getResourceOwnerEmail());
            if (info.getResourceOwnerOrganization() != null) owner.put("org", info.getResourceOwnerOrganization());

            json.put("owner", owner);
        }

        // Author
        if (info.getResourceAuthor() != null ||
            info.getResourceAuthorEmail() != null ||
            info.getResourceAuthorOrganization() != null) {

            JSONObject author = new JSONObject();
            if (info.getResourceAuthor() != null) author.put("full-name", info.getResourceAuthor());
            if (info.getResourceAuthorEmail() != null) author.put("email", info.getResourceAuthorEmail());
            if (info.getResourceAuthorOrganization() != null) author.put("org", info.getResourceAuthorOrganization());

            json.put("author", author);
        }
        
       
        

        // Time stamps
        ExtDate timeCreated = info.getTimeResourceAddedRef();
        // ExtDate is passed where formatDateTime expects a Date, so it is a Date subtype; the
        // output is an offset timestamp, the first form that parseISODateTime tries.
        if (timeCreated != null) {
            json.put("time-created", formatDateTime(timeCreated));
        }

        ExtDate timeModified = info.getTimeResourceModifiedRef();
        if (timeModified != null) {
            json.put("time-modified", formatDateTime(timeModified));
        }
        
     // Cached project ID
        if (info.getCachedProjectId() != null)
            json.put("folder-id", info.getCachedProjectId().toString());

        // Cached server ID
        if (info.getCachedServerId() != null)
            json.put("server-id", info.getCachedServerId().toString());

        // Locale
        if (info.getLocale() != null) {
            // Locale reports a missing country as an empty string, so the else branch handles a
            // plain "en", while language en with country US becomes "en-US", which
            // parseLanguageString splits again.
            String lang = info.getLocale().getLanguage();
            String country = info.getLocale().getCountry();
            if (country != null && !country.isEmpty()) {
                json.put("language", lang + "-" + country);
            } else {
                json.put("language", lang);
            }
        }

        // Keywords (Vector -> comma separated string)
        Vector keywords = info.getKeywords();
        // A null or empty keyword vector writes no key; otherwise the elements are joined with
        // commas and no spaces, so [red, blue] becomes "red,blue".
        if (keywords != null && !keywords.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < keywords.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(keywords.elementAt(i));
            }
            json.put("keywords", sb.toString());
        }


        // Filename
        json.put("filename", info.getFilename());

        // Resource size
        if (info.getResourceSize() > 0)
            json.put("size", info.getResourceSize());
        
        
        // Alias
        Object aliasTargetMimetype = info.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
        // The alias format may be stored as a MIMEType or as a String, and either one is written
        // as text; a value of any other type is left out.
        if (aliasTargetMimetype != null) {
            if (aliasTargetMimetype instanceof MIMEType)
                json.put("target-format", aliasTargetMimetype.toString());
            else if (aliasTargetMimetype instanceof String)
                json.put("target-format", (String) aliasTargetMimetype);
        }

        // These two entries are cast to String, so they must hold Strings or be absent.
        String aliasTargetUrl = (String) info.get(ResourceInfo.ALIAS_TARGET_URL); 
        if (aliasTargetUrl != null) 
            json.put("target-identifier", aliasTargetUrl);

        String aliasTargetName = (String) info.get(ResourceInfo.ALIAS_TARGET_NAME_KEY); 
        if (aliasTargetName != null) 
            json.put("target-title", aliasTargetName);

        return json;
    }

    /**
     * Builds a new ResourceInfo from a JSON string in the layout toJSON writes. A null or blank
     * string throws NullPointerException before the try block, so that case is not turned into
     * InvalidParameterXcp like the other failures.
     */
    public static ResourceInfo fromJSON(String jsonStr) throws InvalidParameterXcp {
        if (jsonStr == null || jsonStr.trim().isEmpty())
            throw new NullPointerException("jsonStr cannot be null or empty");

        try {
            JSONObject json = new JSONObject(jsonStr);

            // --- Resource ID (mandatory) ---
            String resourceIdStr = null;
            // The ResourceInfo is created with a fresh ObjectId, and then setNewResourceId
            // replaces its resource id with the one read from the JSON.
            ObjectId infoObjectId = new ObjectId();
            ResourceInfo info = new ResourceInfo(infoObjectId);
            if (json.has("resource-id")) {
                resourceIdStr = json.getString("resource-id");
                ObjectId resourceId = new ObjectId(resourceIdStr);
                info.setNewResourceId(resourceId);
            } else {
                // Thrown inside the try block, but the InvalidParameterXcp catch below rethrows it
                // unchanged.
                throw new InvalidParameterXcp("Missing required field 'resource-id' in JSON");
            }

            // --- Name/Title (mandatory) ---
            if (json.has("title")) {
                info.setResourceName(json.getString("title"));
            } else {
                throw new InvalidParameterXcp("Missing required field 'title' in JSON");
            }

            // --- MIME Type ---
            if (json.has("mime-type")) {
                 String mimeTypeStr = json.getString("mime-type");
                 MIMEType mimeType = new MIMEType(mimeTypeStr);
                 info.setResourceMIMETypeRef(mimeType);
            }

            // --- Description ---
            if (json.has("description")) {
                info.setResourceDescription(json.getString("description"));
            }

            // --- URL ---
            if (json.has("url")) {
                info.setURLToResource(json.getString("url"));
            }

            // --- Creator Info ---
            if (json.has("creator")) {
                JSONObject creatorJson = json.getJSONObject("creator");
                // optString with a null default gives null for a missing key, so the check below
                // rejects both a missing and an empty name; email and org are then dropped as
                // well, even when they are present.
                String name = creatorJson.optString("full-name", null); // Use null as default
                String email = creatorJson.optString("email", null);
                String org = creatorJson.optString("org", null);
                // Only set if name is present
                if (name != null && !name.isEmpty()) {
                    info.setResourceCreatorInfo(name, email, org);
                }
            }

            // --- Owner Info ---
             if (json.has("owner")) {
                JSONObject ownerJson = json.getJSONObject("owner");
                String name = ownerJson.optString("full-name", null);
                String email = ownerJson.optString("email", null);
                String org = ownerJson.optString("org", null);
                 if (name != null && !name.isEmpty()) {
                    info.setResourceOwnerInfo(name, email, org);
                }
            }

            // --- Author Info ---
            if (json.has("author")) {
                JSONObject authorJson = json.getJSONObject("author");
                String name = authorJson.optString("full-name", null);
                String email = authorJson.optString("email", null);
                String org = authorJson.optString("org", null);
                 if (name != null && !name.isEmpty()) {
                    info.setResourceAuthorInfo(name, email, org);
                }
            }

            // --- Time Created ---
              if (json.has("time-created")) {
                  // A bad timestamp only prints a warning, so the field stays unset and the rest
                  // of the parse continues; parseISODateTime returns null for unreadable text, and
                  // the null check skips that case too.
                  try {
                    String timeCreatedStr = json.getString("time-created");
                    // Parse ISO format (e.g., "2023-10-27T10:00:00Z") to ExtDate
                    ExtDate timeCreated = parseISODateTime(timeCreatedStr);
                    if (timeCreated != null) {
                        info.setTimeResourceAddedRef(timeCreated);
                    }
                } catch (Exception e) { // Catch generic Exception for parsing issues
                    System.err.println("Warning: Could not parse time-created: " + e.getMessage());
                }
            }

            // --- Time Modified ---
            if (json.has("time-modified")) {
                try {
                    String timeModifiedStr = json.getString("time-modified");
                    ExtDate timeModified = parseISODateTime(timeModifiedStr);
                    if (timeModified != null) {
                        info.setTimeResourceModifiedRef(timeModified);
                    }
                } catch (Exception e) {
                     System.err.println("Warning: Could not parse time-modified: " + e.getMessage());
                }
            }

            // --- Cached Project ID ---
            if (json.has("folder-id")) {
                String folderIdStr = json.getString("folder-id");
                ObjectId folderId = new ObjectId(folderIdStr);
                info.cacheProjectId(folderId);
            }

            // --- Cached Server ID ---
            if (json.has("server-id")) {
                String serverIdStr = json.getString("server-id");
                ObjectId serverId = new ObjectId(serverIdStr);
                // An NPE from cacheServerId is rewrapped here with a specific message; without
                // this catch, the outer NullPointerException handler would convert it with a
                // generic message.
                try {
                	info.cacheServerId(serverId);
                }catch(NullPointerException npe) {
                	throw new InvalidParameterXcp ("Server ID resulted in null, cannot cache: " + npe.getMessage());
                }
                
            }

            // --- Locale ---
            if (json.has("language")) {
                String languageStr = json.getString("language");
                try {
                    // For example, "en-US" becomes language en with country US; a parse problem
                    // only prints a warning and leaves the locale unset.
                    Locale locale = parseLanguageString(languageStr);
                     if (locale != null) {
                        info.setLocale(locale);
                     }
                } catch (Exception e) { // Catch generic Exception for parsing issues
                     System.err.println("Warning: Could not parse language: " + e.getMessage());
                }
            }

            // --- Keywords ---
            if (json.has("keywords")) {
                String keywordsStr = json.optString("keywords", null);
                if (keywordsStr != null && !keywordsStr.isEmpty()) {
                    // The -1 limit keeps trailing empty pieces, and the loop then drops them along
                    // with blank ones, so "a, b,,c," gives [a, b, c]; text made only of commas and
                    // spaces gives an empty vector.
                    String[] keywordArray = keywordsStr.split(",",-1);
                    Vector<String> keywordsVec = new Vector<>();
                    for (String kw : keywordArray) {
                        // Trim whitespace and add non-empty keywords
                        if (kw != null && !kw.trim().isEmpty()) {
                             keywordsVec.add(kw.trim());
                        }
                    }
                    info.setKeywords(keywordsVec);
                }
                else if (keywordsStr != null) {
                	info.setKeywords(new Vector<String>());
                }
            }

            // --- Filename ---
            if (json.has("filename")) {
                info.setFilename(json.getString("filename"));
            }

            // --- Size ---
             if (json.has("size")) {
                try {
                    // A size that cannot be read as a long prints a warning and leaves the default
                    // size in place.
                    long size = json.getLong("size");
                    info.setResourceSize(size);
                } catch (Exception e) { // Catch generic Exception for parsing issues
                    System.err.println("Warning: Could not parse size: " + e.getMessage());
                }
            }

            // --- Alias Target Format ---
            if (json.has("target-format")) {
                String aliasFormat = json.getString("target-format");
                // An empty string is not stored, so empty target-format, target-identifier and
                // target-title values are treated the same as absent ones.
                if (aliasFormat != null && !aliasFormat.isEmpty()) {
                    // Always stored as a String, even though toJSON also accepts a MIMEType under
                    // this key, so a MIMEType read back comes out as text.
                    info.put(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY, aliasFormat);
                }
            }

            // --- Alias Target Identifier ---
            if (json.has("target-identifier")) {
                String aliasIdentifier = json.getString("target-identifier");
                 if (aliasIdentifier != null && !aliasIdentifier.isEmpty()) {
                    info.put(ResourceInfo.ALIAS_TARGET_URL, aliasIdentifier);
                }
            }

            // --- Alias Target Title ---
            if (json.has("target-title")) {
                String aliasTitle = json.getString("target-title");
                 if (aliasTitle != null && !aliasTitle.isEmpty()) {
                    info.put(ResourceInfo.ALIAS_TARGET_NAME_KEY, aliasTitle);
                }
            }

            return info;

        } catch (JSONException e) { // Catch parsing errors
            // Syntax errors in the JSON and wrong value types from the getters arrive here and are
            // rethrown as InvalidParameterXcp with the library's message.
            throw new InvalidParameterXcp("Invalid JSON format or type mismatch: " + e.getMessage());
        } catch (InvalidParameterXcp e) { // Re-throw specific exception
            throw e;
        } catch (NullPointerException e) { // Catch potential NPEs from setters if args were null unexpectedly
        	throw new InvalidParameterXcp("Null value encountered unexpectedly during processing: " + e.getMessage());
        }
         catch (Exception e) { // Catch any other unexpected errors
             // Catch-all, so InvalidParameterXcp is the only checked exception that callers of
             // this method see.
             throw new InvalidParameterXcp("Unexpected error processing JSON for ResourceInfo: " + e.getMessage());
        }
    }

    // Helper to parse ISO date/time string into ExtDate
    private static ExtDate parseISODateTime(String isoDateTimeStr) {
        // Null or empty input means no date; callers treat null as leaving the field unset.
        if (isoDateTimeStr == null || isoDateTimeStr.isEmpty()) {
            return null;
        }
        try {
            // Use ISO_OFFSET_DATE_TIME as it handles 'Z' (UTC) and specific offsets.
            DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault());
            // This first attempt needs an explicit offset such as Z or +02:00, which is the form
            // toJSON writes; text without an offset throws and falls through to the local pattern.
            Instant instant = Instant.from(formatter.parse(isoDateTimeStr));
            ExtDate extDate = new ExtDate();
            extDate.setTime(Date.from(instant).getTime()); // Set time in milliseconds
            return extDate;
        } catch (Exception e) {
            // Fall back to a local date-time without offset
             try {
                 // The fallback reads text without an offset as wall-clock time in the JVM default
                 // zone; parse reads only as much as the pattern covers, so trailing fractional
                 // seconds are ignored.
                 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                 Date date = sdf.parse(isoDateTimeStr);
                 ExtDate extDate = new ExtDate();
                 extDate.setTime(date.getTime());
                 return extDate;
             } catch (Exception ex) {
                 // If neither format matches, null is returned instead of throwing, so fromJSON
                 // skips the field without printing a warning.
                 return null; // If both fail, return null
             }
        }
    }

    // Helper to parse language string (e.g., "en-US") into Locale
    private static Locale parseLanguageString(String languageStr) {
         if (languageStr == null || languageStr.isEmpty()) {
            return null;
        }
        // The limit of 2 splits only at the first hyphen: "en-US" gives language en and country
        // US, "zh-Hant-TW" gives language zh and country "Hant-TW", and text with no hyphen gives
        // a language-only Locale.
        String[] parts = languageStr.split("-", 2);
        String language = parts[0].trim();
        if (parts.length > 1) {
            String country = parts[1].trim();
            return new Locale(language, country);
        } else {
            return new Locale(language);
        }
    }
    
}
