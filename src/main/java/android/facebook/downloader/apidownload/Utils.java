package android.facebook.downloader.apidownload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for the scrapers: regex extraction, Facebook's escapes, query strings and the
 * thumbnails that pages give as CSS backgrounds.
 */
public class Utils {
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\+u([0-9a-fA-F]{4})");
    private static final Pattern CSS_ESCAPE = Pattern.compile("\\\\([0-9a-fA-F]{1,6}) ?");
    private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*['\"]?(.*?)['\"]?\\s*\\)");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The first group of the first match of regex in text, or "" when nothing matches.
     */
    public static String getTextBetween(String text, String regex) {
        if (text == null) return "";
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The first group of every match of regex in text, in order.
     */
    public static ArrayList<String> getAllTextBetween(String text, String regex) {
        ArrayList<String> result = new ArrayList<>();
        if (text == null) return result;
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        while (matcher.find()) result.add(matcher.group(1));
        return result;
    }

    /**
     * The first group of the first match of regex that contains the given text, or "".
     */
    public static String getTextBetweenContain(String text, String regex, String contain) {
        for (String match : getAllTextBetween(text, regex)) {
            if (match.contains(contain)) return match;
        }
        return "";
    }

    /**
     * Resolves the escapes of a JSON string body: \" \\ \/ \n \t and \\uXXXX.
     */
    public static String unescape(String text) {
        if (text == null) return null;
        text = decodeUnicode(text);
        return text.replace("\\\"", "\"").replace("\\/", "/").replace("\\n", "\n").replace("\\t", "\t")
                .replace("\\\\", "\\");
    }

    /**
     * Resolves the escapes Facebook puts in URLs inside pages and scripts: \/ for /, \\uXXXX
     * (with any number of backslashes), CSS hex escapes such as "\3a " for ':', and &amp;.
     */
    public static String unescapeFacebook(String text) {
        if (text == null) return null;
        text = decodeUnicode(text.replace("\\/", "/"));
        Matcher matcher = CSS_ESCAPE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    new String(Character.toChars(Integer.parseInt(matcher.group(1), 16)))));
        }
        matcher.appendTail(sb);
        return sb.toString().replace("&amp;", "&");
    }

    private static String decodeUnicode(String text) {
        Matcher matcher = UNICODE_ESCAPE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * The decoded query parameters of a URL, in order; a URL without a query gives an empty map.
     */
    public static Map<String, String> getQueryParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null || url.indexOf('?') < 0) return params;
        String query = url.substring(url.indexOf('?') + 1);
        if (query.indexOf('#') >= 0) query = query.substring(0, query.indexOf('#'));
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * The image of a thumbnail element: the URL of the first CSS background in it (the element
     * itself included), unescaped, else the src of its first image, else "".
     */
    public static String extractThumbnailFromDiv(Element element) {
        if (element == null) return "";
        for (Element styled : element.select("[style*=url(]")) {
            Matcher matcher = CSS_URL.matcher(styled.attr("style"));
            if (matcher.find()) return unescapeFacebook(matcher.group(1));
        }
        return element.select("img[src]").attr("src");
    }

    /**
     * The element's text, one line for each text node that is not blank.
     */
    public static String getSeparatedText(Element element) {
        StringBuilder sb = new StringBuilder();
        for (TextNode node : allTextNodes(element)) {
            String text = node.text().trim();
            if (text.isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(text);
        }
        return sb.toString();
    }

    /** The text nodes under node, in the order they stand in the document. */
    private static ArrayList<TextNode> allTextNodes(Node node) {
        ArrayList<TextNode> nodes = new ArrayList<>();
        if (node instanceof TextNode) nodes.add((TextNode) node);
        for (Node child : node.childNodes()) nodes.addAll(allTextNodes(child));
        return nodes;
    }

    /**
     * The href of a "load more" entry of a page's require list: an entry whose module name
     * contains "More" and that holds an object with an href. Null when the entry is another.
     */
    public static String getLoadMoreUrlFromJSONArray(JSONArray entry) {
        if (entry == null || !entry.optString(0).contains("More")) return null;
        return findHref(entry);
    }

    private static String findHref(Object value) {
        try {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                if (object.has("href")) return object.getString("href");
                for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String href = findHref(object.get(keys.next()));
                    if (href != null) return href;
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    String href = findHref(array.get(i));
                    if (href != null) return href;
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    public static String randomString(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    /**
     * A message id as the chat client makes one: the time in milliseconds shifted left 22 bits,
     * with 22 random low bits.
     */
    public static String generateOfflineThreadingID() {
        long value = (now() << 22) | (RANDOM.nextInt() & 0x3FFFFF);
        return Long.toUnsignedString(value);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void logLoge(String message) {
        System.err.println(message);
    }
}
