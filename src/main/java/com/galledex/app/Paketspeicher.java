/*
 * Maps same-origin request addresses to files in the app's cache directory. It answers WebView GET
 * requests from those files, from the bundled fallback or from the network, and copies successful
 * network bodies into the cache as the WebView reads them. abfangen drives each lookup: ablageFuer
 * decides whether and where an address may be stored, unter keeps the path inside a root folder,
 * and ausDemNetz wraps the network body in Abzweig, which moves its partial file into place only
 * once the body has been read to the end. vorladen fills the package folder ahead of time with the
 * same write-partial-then-rename pattern, while aufraeumen and medienBegrenzen prune the two
 * folders. fuer hands out one instance per process; its user agent and fallback are volatile, and
 * two atomic counters tally hits from storage and from the network.
 */
package com.galledex.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Lokaler Speicher für die Inhaltsschicht: Paketdateien unter /_next/static/, Medien der
 * eigenen Website und die mit der App gelieferte Reserve.
 */
final class Paketspeicher
{
  /** Adresspfad, unter dem die Paketdateien liegen. */
  static final String PAKET_PRAEFIX = "/_next/static/";

  /**
   * Copy buffer of 32 KiB, used by vorladen and for Abzweig's buffered copy.
   */
  private static final int PUFFER = 32768;

  /**
   * One day in milliseconds; beruehren rewrites a media file's modification time only when it is
   * older than this.
   */
  private static final long TAG_MS = 24L * 60 * 60 * 1000;
  /**
   * Ten minutes: aufraeumen treats younger partial files as still being written and leaves them
   * alone.
   */
  private static final long ALTE_TEILE_MS = 10L * 60 * 1000;

  /**
   * Marker placed in every partial file name; aufraeumen recognises leftovers by it.
   */
  private static final String TEIL = ".teil-";

  /**
   * Whitelist for one path segment: 1 to 200 letters, digits, percent escapes and a few URL
   * punctuation marks. An empty segment, as in "a//b" or "a/", fails it.
   */
  private static final Pattern ABSCHNITT = Pattern.compile("[A-Za-z0-9._~%+@=,()\\-]{1,200}");
  /**
   * Matches names ending in a dot, twelve lowercase hex digits, a dot and a 1–8 character
   * extension, e.g. "idle.0123456789ab.glb"; only such character files are stored.
   */
  private static final Pattern MIT_HASH = Pattern.compile(".*\\.[0-9a-f]{12}\\.[A-Za-z0-9]{1,8}$");

  /**
   * Lowercase extension without the dot mapped to a MIME type; if an extension is missing here,
   * abfangen declines the request.
   */
  private static final Map<String, String> TYPEN = new HashMap<>();
  static
  {
    TYPEN.put("js", "text/javascript");
    TYPEN.put("mjs", "text/javascript");
    TYPEN.put("css", "text/css");
    TYPEN.put("json", "application/json");
    TYPEN.put("map", "application/json");
    TYPEN.put("wasm", "application/wasm");
    TYPEN.put("woff2", "font/woff2");
    TYPEN.put("woff", "font/woff");
    TYPEN.put("ttf", "font/ttf");
    TYPEN.put("otf", "font/otf");
    TYPEN.put("svg", "image/svg+xml");
    TYPEN.put("png", "image/png");
    TYPEN.put("jpg", "image/jpeg");
    TYPEN.put("jpeg", "image/jpeg");
    TYPEN.put("webp", "image/webp");
    TYPEN.put("avif", "image/avif");
    TYPEN.put("gif", "image/gif");
    TYPEN.put("ico", "image/x-icon");
    TYPEN.put("txt", "text/plain");
    TYPEN.put("glb", "model/gltf-binary");
    TYPEN.put("bin", "application/octet-stream");
    TYPEN.put("fpack", "application/octet-stream");
    TYPEN.put("ktx2", "image/ktx2");
  }

  private final File paket;
  private final File medien;
  private final String ursprung;
  /**
   * Changed only through setzeUserAgent and sent on every outgoing connection.
   */
  private volatile String userAgent = Adressen.APP_KENNUNG + Konfig.VERSION;
  /**
   * Starts as the empty fallback so lookups work even before fuer installs the assets.
   */
  private volatile Mitgeliefert mitgeliefert = Mitgeliefert.LEER;

  /**
   * Incremented from whichever thread answers a request; read only through the two getters.
   */
  private final AtomicInteger ausDemSpeicher = new AtomicInteger();
  private final AtomicInteger ausDemNetz = new AtomicInteger();

  Paketspeicher(File basis, String adresse)
  {
    paket = new File(basis, "paket");
    medien = new File(basis, "medien");
    ursprung = adresse.toLowerCase(Locale.ROOT);
  }

  /** Der eine Speicher des Prozesses. */
  static synchronized Paketspeicher fuer(Context context)
  {
    // Created on first call under the class lock from the application context's cache directory
    // and assets; later calls ignore their argument.
    if (sEinziger == null) {
      Context app = context.getApplicationContext();
      sEinziger = new Paketspeicher(app.getCacheDir(), Konfig.URSPRUNG);
      sEinziger.mitgeliefert(Mitgeliefert.laden(app.getAssets()));
    }
    return sEinziger;
  }

  private static Paketspeicher sEinziger;

  void mitgeliefert(Mitgeliefert reserve)
  {
    // Replacing null with the empty fallback spares every use of hat and oeffnen a null check.
    mitgeliefert = reserve == null ? Mitgeliefert.LEER : reserve;
  }

  /** Übernimmt die Kennung nur, wenn sie nicht leer ist. */
  void setzeUserAgent(String kennung)
  {
    if (kennung != null && !kennung.isEmpty())
      userAgent = kennung;
  }

  int ausDemSpeicher()
  {
    return ausDemSpeicher.get();
  }

  int ausDemNetz()
  {
    return ausDemNetz.get();
  }

  /** Ablagedatei für eine angefragte Adresse – null = nicht eigen. */
  File ablageFuer(Uri adresse)
  {
    if (adresse == null || adresse.getScheme() == null || adresse.getEncodedAuthority() == null)
      return null;
    String herkunft = adresse.getScheme() + "://" + adresse.getEncodedAuthority();
    if (!herkunft.toLowerCase(Locale.ROOT).equals(ursprung))
      return null;
    String pfad = adresse.getEncodedPath();
    if (pfad == null)
      return null;

    // Package paths are accepted here whatever their query or extension; abfangen later drops
    // unknown types.
    if (pfad.startsWith(PAKET_PRAEFIX))
      return paketDatei(pfad.substring(PAKET_PRAEFIX.length()));
    // Adressen mit Query werden nicht abgelegt
    if (adresse.getEncodedQuery() != null)
      return null;
    // Only the last segment decides: for "/images/a/b.PNG" abschnitt is "b.PNG" and the extension
    // is "png".
    String abschnitt = pfad.substring(pfad.lastIndexOf('/') + 1);
    String endung = endung(abschnitt);
    boolean bild = endung.equals("png") || endung.equals("jpg") || endung.equals("jpeg")
      || endung.equals("webp") || endung.equals("avif") || endung.equals("gif")
      || endung.equals("svg");
    // Charakterdateien nur mit Hashkennung im Namen übernehmen
    boolean animation = pfad.startsWith("/assets/charakter/")
      || pfad.startsWith("/assets/charakter-kern/");
    // Only images under /images/ and hash-named files in the two character folders go to the media
    // folder; the leading slash is dropped so the path is relative to that root.
    boolean ablage = (pfad.startsWith("/images/") && bild)
      || (animation && MIT_HASH.matcher(abschnitt).matches());
    return ablage ? unter(medien, pfad.substring(1)) : null;
  }

  File paketDatei(String relativ)
  {
    return unter(paket, relativ);
  }

  /** Liegt der Baustein schon vor – im Gerät oder als mitgelieferte Reserve? */
  boolean hatPaketDatei(String relativ)
  {
    // The device copy is checked first; the fallback is asked when that file is missing or the
    // path is rejected.
    File lokal = paketDatei(relativ);
    return (lokal != null && lokal.isFile()) || mitgeliefert.hat(relativ);
  }

  /**
   * Kette Abschnitt für Abschnitt unter einen Wurzelordner – null bei ungültigen Abschnitten
   * oder Versuchen, den Ordner zu verlassen (.., /, \).
   */
  private static File unter(File wurzel, String relativ)
  {
    if (relativ == null || relativ.isEmpty())
      return null;
    // The limit of -1 keeps trailing empty parts, so "a/" yields an empty segment that fails the
    // whitelist.
    String[] abschnitte = relativ.split("/", -1);
    if (abschnitte.length > 12)
      return null;
    File pos = wurzel;
    for (String abschnitt : abschnitte) {
      if (!ABSCHNITT.matcher(abschnitt).matches())
        return null;
      // Decoding after the whitelist check catches escaped forms such as "%2e%2e" or "%2F"; the
      // File keeps the encoded segment, so names on disk retain their escapes.
      String voll = Uri.decode(abschnitt);
      if (voll.equals(".") || voll.equals("..") || voll.indexOf('/') >= 0 || voll.indexOf('\\') >= 0)
        return null;
      pos = new File(pos, abschnitt);
    }
    return pos;
  }

  private static String endung(String pfad)
  {
    int p = pfad.lastIndexOf('.');
    // Text after the last dot, lowercased; with no dot it is "", which no TYPEN key matches.
    return p < 0 ? "" : pfad.substring(p + 1).toLowerCase(Locale.ROOT);
  }

  static String typ(String pfad)
  {
    return TYPEN.get(endung(pfad));
  }

  private static String kodierung(String typ)
  {
    // Text-like types get utf-8 as the response encoding; binary types get null.
    return (typ.startsWith("text/") || typ.equals("application/json") || typ.equals("image/svg+xml"))
      ? "utf-8" : null;
  }

  private boolean istMedium(File datei)
  {
    // Adding the separator keeps a sibling folder such as "medien2" from counting as media.
    return datei.getPath().startsWith(medien.getPath() + File.separator);
  }

  /**
   * Beantwortet eine GET-Anfrage aus der Ablage, der mitgelieferten Reserve oder dem Netz;
   * null überlässt die Anfrage der WebView.
   */
  WebResourceResponse abfangen(WebResourceRequest anfrage)
  {
    // Returning null hands the request back to the WebView; only GET is served here.
    if (anfrage == null || !"GET".equalsIgnoreCase(anfrage.getMethod()))
      return null;
    // Teilbereichsanfragen gehen unverändert ans Netz
    Map<String, String> kopfzeilen = anfrage.getRequestHeaders();
    // Range requests are never served here, so a full cached body cannot answer a partial request.
    if (kopfWert(kopfzeilen, "Range") != null)
      return null;
    File datei = ablageFuer(anfrage.getUrl());
    if (datei == null)
      return null;
    String typ = typ(datei.getName());
    if (typ == null)
      return null; // unbekannte Endung
    // Order: device file, then bundled fallback, then network; if the file cannot be opened, the
    // later sources are tried.
    if (datei.isFile()) {
      try {
        InputStream lese = new FileInputStream(datei);
        // Only media files are touched, because medienBegrenzen evicts by modification time while
        // package files are pruned by name.
        if (istMedium(datei))
          beruehren(datei);
        ausDemSpeicher.incrementAndGet();
        return antwort(typ, 200, "OK", lese, true);
      }
      catch (IOException ignorieren) {
        // fällt zurück auf Reserve und Netz
      }
    }
    WebResourceResponse reserve = ausDerApk(anfrage.getUrl(), typ);
    if (reserve != null)
      return reserve;
    // The page's Accept header is forwarded to the origin.
    return ausDemNetz(anfrage.getUrl(), datei, typ, kopfWert(kopfzeilen, "Accept"));
  }

  /** Reserve aus der APK deckt nur Paketadressen ab. */
  private WebResourceResponse ausDerApk(Uri adresse, String typ)
  {
    String pfad = adresse.getEncodedPath();
    // The fallback is keyed by the path after the package prefix, so media addresses always return
    // null here.
    if (pfad == null || !pfad.startsWith(PAKET_PRAEFIX))
      return null;
    String relativ = pfad.substring(PAKET_PRAEFIX.length());
    if (!mitgeliefert.hat(relativ))
      return null;
    try {
      InputStream lese = mitgeliefert.oeffnen(relativ);
      ausDemSpeicher.incrementAndGet();
      return antwort(typ, 200, "OK", lese, true);
    }
    catch (IOException fehler) {
      return null;
    }
  }

  /** Kopfzeile ohne Rücksicht auf Groß-/Kleinschreibung. */
  private static String kopfWert(Map<String, String> kopfe, String name)
  {
    if (kopfe == null)
      return null;
    for (Map.Entry<String, String> stelle : kopfe.entrySet()) {
      if (stelle.getKey() != null && stelle.getKey().equalsIgnoreCase(name))
        return stelle.getValue();
    }
    return null;
  }

  private WebResourceResponse ausDemNetz(Uri adresse, File ziel, String typ, String accept)
  {
    HttpURLConnection verbindung = null;
    try {
      verbindung = oeffnen(adresse.toString(), accept);
      int status = verbindung.getResponseCode();
      // 4xx and 5xx responses are passed on uncached; any other non-200 code, such as 204 or a
      // redirect not followed, returns null so the WebView fetches the address itself.
      if (status != 200) {
        // Fehlerantworten werden mit ihrem Status weitergereicht
        if (status >= 400 && status <= 599) {
          // getErrorStream() kann null sein; WebResourceResponse bekommt dann einen leeren Strom
          InputStream fehler = verbindung.getErrorStream();
          if (fehler == null)
            fehler = new ByteArrayInputStream(new byte[0]);
          else {
            final HttpURLConnection offen = verbindung;
            // Wrapping the error body means that when the WebView closes it, the connection is
            // disconnected too.
            fehler = new FilterInputStream(fehler) {
              @Override
              public void close() throws IOException
              {
                try { super.close(); }
                finally { offen.disconnect(); }
              }
            };
          }
          return antwort(typ, status, grund(status), fehler, false);
        }
        verbindung.disconnect();
        return null;
      }
      // Counted when the body starts, before it is read, so aborted transfers also count.
      ausDemNetz.incrementAndGet();
      // Each request gets its own randomly named partial file, so parallel requests for one
      // address never write the same file.
      InputStream weitergabe =
        new Abzweig(verbindung.getInputStream(), teilDatei(ziel), ziel, verbindung);
      return antwort(typ, 200, "OK", weitergabe, true);
    }
    catch (IOException | RuntimeException ohneNetz) {
      // Any failure, including runtime errors from the connection, releases the connection and
      // returns null so the WebView can try itself.
      if (verbindung != null)
        verbindung.disconnect();
      return null;
    }
  }

  private HttpURLConnection oeffnen(String adresse, String accept) throws IOException
  {
    HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection();
    // 15 s to connect and 30 s per read.
    verbindung.setConnectTimeout(15000);
    verbindung.setReadTimeout(30000);
    // The platform HTTP cache is bypassed; this class keeps its own copy.
    verbindung.setUseCaches(false);
    verbindung.setInstanceFollowRedirects(true);
    verbindung.setRequestProperty("User-Agent", userAgent);
    if (accept != null)
      verbindung.setRequestProperty("Accept", accept);
    return verbindung;
  }

  /**
   * Reason phrase for the status line; codes not listed get "Error".
   */
  private static String grund(int status)
  {
    switch (status) {
      case 400:
        return "Bad Request";
      case 401:
        return "Unauthorized";
      case 403:
        return "Forbidden";
      case 404:
        return "Not Found";
      case 410:
        return "Gone";
      case 429:
        return "Too Many Requests";
      case 500:
        return "Internal Server Error";
      case 502:
        return "Bad Gateway";
      case 503:
        return "Service Unavailable";
      case 504:
        return "Gateway Timeout";
      default:
        return "Error";
    }
  }

  private static WebResourceResponse antwort(String typ, int status, String grund,
      InputStream inhalt, boolean fuerImmer)
  {
    Map<String, String> kopfe = new HashMap<>();
    // Erfolgreiche Antworten dauerhaft zwischenspeicherbar, Fehlerantworten gar nicht
    kopfe.put("Cache-Control",
      fuerImmer ? "public, max-age=31536000, immutable" : "no-store");
    // A wildcard lets pages from any origin read these responses.
    kopfe.put("Access-Control-Allow-Origin", "*");
    return new WebResourceResponse(typ, kodierung(typ), status, grund, kopfe, inhalt);
  }

  private static File teilDatei(File ziel)
  {
    // The random double's bit pattern in hex forms the suffix, giving names like "main.js.teil-"
    // followed by hex digits in the target's folder.
    return new File(ziel.getParentFile(),
      ziel.getName() + TEIL + Long.toHexString(Double.doubleToLongBits(Math.random())));
  }

  /** Frischt die Änderungszeit einer genutzten Mediendatei auf. */
  private static void beruehren(File datei)
  {
    long jetzt = System.currentTimeMillis();
    // Tagesgranularität genügt; nicht jeden Abruf zum Schreibvorgang machen
    if (jetzt - datei.lastModified() > TAG_MS)
      datei.setLastModified(jetzt);
  }

  // --- Vorhalten ---------------------------------------------------------

  /**
   * Lädt eine Paketdatei vom Ursprung in die Paketablage. Ist eine Größe (>= 0) angegeben,
   * wird nur eine Datei genau dieser Größe übernommen.
   *
   * @return true, wenn die Datei jetzt vorliegt (bereits da oder frisch geladen)
   */
  boolean vorladen(String relativ, long groesse)
  {
    // An invalid path gives false; an existing file gives true without any network access.
    File ziel = paketDatei(relativ);
    if (ziel == null)
      return false;
    if (ziel.isFile())
      return true;
    HttpURLConnection verbindung = null;
    InputStream strom = null;
    File teil = teilDatei(ziel);
    try {
      // The relative path is used exactly as given, so it must already be URL-encoded.
      verbindung = oeffnen(ursprung + PAKET_PRAEFIX + relativ, "*/*");
      if (verbindung.getResponseCode() != 200) {
        verbindung.disconnect();
        return false;
      }
      strom = verbindung.getInputStream();
      File ordner = teil.getParentFile();
      // If mkdirs fails, the FileOutputStream below throws and the catch deletes the partial file.
      if (ordner != null && !ordner.isDirectory())
        ordner.mkdirs();
      long gelesen = 0;
      try (OutputStream schreib = new FileOutputStream(teil)) {
        byte[] puffer = new byte[PUFFER];
        int n;
        while ((n = strom.read(puffer)) >= 0) {
          schreib.write(puffer, 0, n);
          gelesen += n;
        }
      }
      // A size of -1 skips the check; e.g. expected 1000 bytes but 998 read deletes the partial
      // file and returns false.
      if (groesse >= 0 && gelesen != groesse) {
        teil.delete(); // Größe passt nicht
        return false;
      }
      // If the rename fails, the partial file is deleted and the result depends on whether the
      // target now exists anyway.
      if (teil.renameTo(ziel))
        return true;
      // ein anderer Vorgang war schneller
      teil.delete();
      return ziel.isFile();
    }
    catch (IOException | RuntimeException ignorieren) {
      teil.delete();
      if (verbindung != null)
        verbindung.disconnect();
      return false;
    }
    finally {
      // The body stream is closed on every path; the connection is disconnected only on the error
      // paths above.
      try {
        if (strom != null)
          strom.close();
      } catch (IOException fehler) {
        // nichts zu tun
      }
    }
  }

  /** Löscht alte Teildateien und Paketdateien, die nicht in aktive stehen. */
  int aufraeumen(Set<String> aktive)
  {
    long jetzt = System.currentTimeMillis();
    List<File> dateien = new ArrayList<>();
    sammeln(paket, dateien);
    int k = 0;
    String praefix = paket.getPath() + File.separator;
    for (File d : dateien) {
      // Path relative to the package root with forward slashes, as aktive lists them:
      // "paket/chunks/a.js" becomes "chunks/a.js".
      String relativ = d.getPath().substring(praefix.length()).replace(File.separatorChar, '/');
      boolean teil = d.getName().contains(TEIL);
      // Partial files go when older than ten minutes, whatever aktive holds; finished files go
      // when they are not in aktive. k counts only successful deletions.
      boolean wertlos = teil ? jetzt - d.lastModified() > ALTE_TEILE_MS : !aktive.contains(relativ);
      if (wertlos && d.delete())
        k++;
    }
    // Passing false keeps the package root even if it is empty.
    leereOrdnerEntfernen(paket, false);
    return k;
  }

  /**
   * Übersteigen die Medien limit, werden die am längsten nicht genutzten Dateien gelöscht,
   * bis höchstens 80 % von limit belegt sind.
   */
  int medienBegrenzen(long limit)
  {
    List<File> dateien = new ArrayList<>();
    sammeln(medien, dateien);
    long groesse = 0;
    for (File f : dateien)
      groesse += f.length();
    if (groesse <= limit)
      return 0;
    // Oldest modification time first; with beruehren this orders files roughly by last use, at day
    // granularity.
    Collections.sort(dateien, new Comparator<File>() {
      @Override
      public int compare(File a, File b)
      {
        long ma = a.lastModified(), mb = b.lastModified();
        return ma < mb ? -1 : ma == mb ? 0 : 1;
      }
    });
    // Example: limit 100 MB and 130 MB in use deletes the oldest files until at most 80 MB remain.
    long ziel = limit * 8 / 10;
    int k = 0;
    for (File d : dateien) {
      if (groesse <= ziel)
        break;
      long g = d.length();
      // Size is subtracted only for files actually deleted, so a file that cannot be deleted is
      // skipped and the next one tried.
      if (d.delete()) {
        groesse -= g;
        k++;
      }
    }
    leereOrdnerEntfernen(medien, false);
    return k;
  }

  private static void sammeln(File ordner, List<File> ziel)
  {
    // listFiles returns null for a non-folder or on an I/O error; both are treated as empty.
    File[] kinder = ordner.listFiles();
    if (kinder == null)
      return;
    for (File k : kinder) {
      if (k.isDirectory())
        sammeln(k, ziel);
      else
        ziel.add(k);
    }
  }

  /** @return ob ordner leer war und (bei weg) gelöscht wurde */
  private static boolean leereOrdnerEntfernen(File ordner, boolean weg)
  {
    File[] kinder = ordner.listFiles();
    if (kinder == null)
      return false;
    boolean leer = true;
    for (File k : kinder) {
      // A folder is empty only if every child is a folder that was itself emptied and deleted; any
      // file keeps the whole chain.
      if (!k.isDirectory() || !leereOrdnerEntfernen(k, true))
        leer = false;
    }
    return leer && weg && ordner.delete();
  }

  /**
   * Strom mit Nebenausgang: gelesene Bytes gehen zusätzlich in eine Teildatei; erst am Ende
   * des Stroms wird sie in die Ablage umbenannt, bei Abbruch verworfen.
   */
  static final class Abzweig extends FilterInputStream
  {
    private final File teil;
    private final File ziel;
    private final HttpURLConnection verbindung;
    /**
     * null means no copy is being made: opening failed, it was discarded, or ende already finished
     * it.
     */
    private OutputStream kopie;
    /**
     * zu makes repeated close calls do nothing; amEnde records that end of stream was seen.
     */
    private boolean zu;
    private boolean amEnde;

    Abzweig(InputStream quelle, File teil, File ziel, HttpURLConnection verbindung)
    {
      super(quelle);
      this.teil = teil;
      this.ziel = ziel;
      this.verbindung = verbindung;
      try {
        File ordner = teil.getParentFile();
        if (ordner != null && !ordner.isDirectory())
          ordner.mkdirs();
        // If the partial file cannot be opened, the body is still served, only without a cached
        // copy.
        kopie = new BufferedOutputStream(new FileOutputStream(teil), PUFFER);
      }
      catch (IOException fehler) {
        // der Strom geht weiter, nur ohne Kopie
        kopie = null;
      }
    }

    @Override
    public int read() throws IOException
    {
      int b = super.read();
      if (b < 0)
        ende();
      else if (kopie != null) {
        // A write error drops the copy, but the reader still gets the byte.
        try { kopie.write(b); }
        catch (IOException fehler) { verwerfen(); }
      }
      return b;
    }

    @Override
    public int read(byte[] puffer, int versatz, int wieviel) throws IOException
    {
      int n = super.read(puffer, versatz, wieviel);
      if (n < 0)
        ende();
      else if (n > 0 && kopie != null) {
        try { kopie.write(puffer, versatz, n); }
        catch (IOException fehler) { verwerfen(); }
      }
      return n;
    }

    @Override
    public long skip(long wieviel) throws IOException
    {
      // Übersprungenes fehlte in der Kopie
      verwerfen();
      return super.skip(wieviel);
    }

    @Override
    public boolean markSupported()
    {
      // mark and reset would replay bytes and duplicate them in the copy.
      return false;
    }

    @Override
    public void close() throws IOException
    {
      if (zu)
        return;
      zu = true;
      try {
        super.close();
      }
      finally {
        // Closing before end of stream drops the partial copy and disconnects; after a full read
        // only super.close() runs.
        if (!amEnde) {
          // Abbruch mitten im Strom: das Bruchstück wird verworfen
          verwerfen();
          verbindung.disconnect();
        }
      }
    }

    private void ende()
    {
      // Runs at most once; closing the buffered copy writes its last bytes before the rename.
      if (amEnde)
        return;
      amEnde = true;
      OutputStream k = kopie;
      kopie = null;
      if (k == null)
        return;
      try {
        k.close();
        // If the rename fails, the partial file is deleted; the reader still gets the body.
        if (!teil.renameTo(ziel))
          teil.delete();
      }
      catch (IOException fehler) {
        teil.delete();
      }
    }

    private void verwerfen()
    {
      OutputStream k = kopie;
      // kopie is cleared first, so later reads stop writing to the deleted file.
      kopie = null;
      if (k != null) {
        try { k.close(); }
        catch (IOException fehler) { /* Teildatei wird ohnehin gelöscht */ }
        teil.delete();
      }
    }
  }
}
