/*
 * The update host, Mob's weather API, the agreement and promotion pages and the file downloads of
 * the replacement company server used by the tests and by the start; not the real services. The
 * APK, policy files and advert covers are generated in memory, the same bytes on every call, and
 * the stated MD5 and sizes are those of these bytes.
 */
package stubserver;

import com.google.gson.JsonObject;
import stubserver.Store.FileData;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubserver.StubServer.m;

class HostApi {
    private static final String DOWNLOAD = "front/account/company/companysystem/download/";

    static void register(StubServer s) {
        Store st = s.st();
        s.open("getApkInfo.do", r -> {
            boolean test = "true".equals(r.s("testVersion"));
            JsonObject best = null;
            for (JsonObject v : st.versions)
                if (v.get("packageName").getAsString().equals(r.need("packageName")) && (test || !v.get("testVersion").getAsBoolean())
                        && (best == null || v.get("versionCode").getAsInt() > best.get("versionCode").getAsInt())) best = v;
            if (best == null) return null;
            byte[] apk = apkBytes(best);
            return m("fileName", best.get("fileName").getAsString(), "fileSize", (long) apk.length,
                    "updateTime", Store.time(best.get("updateTime").getAsString()), "packageName", best.get("packageName").getAsString(),
                    "updatedContent", best.get("updatedContent").getAsString(), "versionCode", best.get("versionCode").getAsInt(),
                    "versionName", best.get("versionName").getAsString(), "md5", md5(apk), "descrip", best.get("descrip").getAsString(),
                    "testVersion", best.get("testVersion").getAsBoolean());
        });
        s.open("v1/weather/query", r -> {
            String city = r.s("city");
            for (JsonObject w : st.weather) {
                String name = w.get("city").getAsString();
                if (!city.isEmpty() && (name.equals(city) || name.replaceFirst("市$", "").equals(city.replaceFirst("市$", "")))) {
                    List<Object> result = new ArrayList<>();
                    result.add(m("city", name, "airCondition", w.get("airCondition").getAsString(),
                            "pollutionIndex", w.get("pollutionIndex").getAsString(), "temperature", w.get("temperature").getAsString(),
                            "date", Store.day(System.currentTimeMillis())));
                    return json(m("retCode", "200", "msg", "success", "result", result));
                }
            }
            return json(m("retCode", "20402", "msg", "city not found"));
        });
        s.open("xieyi.html", r -> {
            try (InputStream in = HostApi.class.getResourceAsStream("xieyi.html")) {
                return new StubServer.Raw(200, "text/html; charset=utf-8", StubServer.readAll(in));
            }
        });
        // The promotion page: the company's articles, each with a share link that hands the article to
        // the app's page bridge; with an id, that article alone (the page that a share links to).
        s.open("", r -> {
            String company = r.s("companyId");
            StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>宣传推广</title></head><body>\n");
            for (JsonObject a : AccountApi.adverts(st, company.matches("\\d+") ? Integer.parseInt(company) : 0)) {
                String id = a.get("articleId").getAsString(), cover = a.get("coverUrl").getAsString();
                if (r.has("id") && !r.s("id").equals(id)) continue;
                String title = a.get("title").getAsString(), content = a.get("content").getAsString();
                String share = "JSInterface.shareMiniProgram(" + String.join(",", js("pages/article?id=" + id), js(title),
                        js(content.replaceAll("<[^>]*>", "")), js("https://promotion.example?companyId=" + company + "&id=" + id),
                        js("https://media.example" + cover)) + ")";
                html.append("<div><img src=\"").append(cover).append("\" width=\"100%\"><h3>").append(title).append("</h3>")
                        .append(content).append("<a href=\"#\" onclick='").append(share).append("'>分享</a></div>\n");
            }
            return new StubServer.Raw(200, "text/html; charset=utf-8", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A JavaScript string literal that is safe inside a single-quoted HTML attribute. */
    private static String js(String s) {
        return StubServer.GSON.toJson(s);
    }

    private static StubServer.Raw json(Map<String, Object> body) {
        return new StubServer.Raw(200, "application/json; charset=utf-8", StubServer.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** GETs outside the routes: APKs, policy downloads, uploaded files; anything else is 404. */
    static Object file(Store st, String path) throws IOException {
        for (JsonObject v : st.versions)
            if (v.get("fileName").getAsString().equals(path))
                return new StubServer.Raw(200, "application/vnd.android.package-archive", apkBytes(v));
        if (path.startsWith(DOWNLOAD) || path.startsWith("companysystem/")) {
            String id = path.startsWith(DOWNLOAD) ? path.substring(DOWNLOAD.length()).trim() : path.split("/")[1];
            if (!id.matches("\\d+")) {
                try {
                    Matcher m = Pattern.compile("shu(\\d+)xin").matcher(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
                    id = m.find() ? m.group(1) : "";
                } catch (IllegalArgumentException e) {
                    id = "";
                }
            }
            for (JsonObject p : st.policies)
                if (p.get("companySystemId").getAsString().equals(id)) return new StubServer.Raw(200, "application/octet-stream", policyBytes(p));
        }
        for (JsonObject a : st.advertisements)
            if (a.get("coverUrl").getAsString().equals("/" + path)) return new StubServer.Raw(200, "image/jpeg", coverBytes(a));
        FileData f = st.files.get("/" + path);
        if (f != null) return new StubServer.Raw(200, f.contentType, f.bytes);
        return new StubServer.Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static String policyPath(JsonObject p) {
        return "/companysystem/" + p.get("companySystemId").getAsInt() + "/" + p.get("fileName").getAsString();
    }

    static byte[] policyBytes(JsonObject p) {
        return ("%" + p.get("suffix").getAsString().toUpperCase() + "\n" + p.get("fileName").getAsString() + "\n\n"
                + p.get("text").getAsString() + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A plain cover, one colour for each article. */
    static byte[] coverBytes(JsonObject a) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(a.get("articleId").getAsInt() * 0.3f, 0.5f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A small zip named like the version; a fixed entry time keeps the bytes, and so the MD5, stable. */
    static byte[] apkBytes(JsonObject v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The manifest in this entry is plain-text XML, and the archive holds no code and no
            // signature. A real APK carries its manifest as compiled binary XML and must be signed
            // before Android installs it. These bytes therefore form a valid zip archive but not a
            // package that Android can install.
            ZipEntry e = new ZipEntry("AndroidManifest.xml");
            e.setTime(Store.time(v.get("updateTime").getAsString()));
            zip.putNextEntry(e);
            zip.write(("<manifest package=\"" + v.get("packageName").getAsString() + "\" android:versionCode=\""
                    + v.get("versionCode").getAsInt() + "\" android:versionName=\"" + v.get("versionName").getAsString()
                    + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Lower-case hex MD5, 32 characters. */
    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
