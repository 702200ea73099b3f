/*
 * Parses JSON text into plain Java collections with a recursive-descent reader that walks one
 * string using a shared cursor, and writes such values back as JSON. lesen() creates one reader
 * per call, skips surrounding whitespace and rejects trailing characters. wert() dispatches on the
 * first character to the object, list, string, number and literal readers, each of which advances
 * the cursor. The static text, unterobjekt and liste helpers read fields from parsed maps and
 * return null or an empty list on missing or mistyped values.
 */
package de.fensavia.starface.m365kontakte.kern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sehr kleiner JSON-Lese/Schreib-Helfer – ohne Fremdbibliothek.
 *
 * <p>Gelesen wird in {@link LinkedHashMap}, {@link ArrayList}, {@link String}, {@link Number}
 * (ganze Zahlen als {@link Long}, sonst {@link Double}), {@link Boolean} und {@code null}.
 */
public final class Json {
  /**
   * Input text; the position i is kept just past what the last reader consumed.
   */
  private final String t;
  private int i;

  private Json(String text) {
    this.t = text;
  }

  /**
   * Liest einen JSON-Wert.
   *
   * @throws IllegalArgumentException bei ungültigem JSON
   */
  public static Object lesen(String text) {
    if (text == null) {
      throw new IllegalArgumentException("JSON fehlt");
    }
    Json j = new Json(text);
    j.leer();
    Object wert = j.wert();
    j.leer();
    // Anything but whitespace after the first value is an error, for example '{} x'.
    if (j.i != text.length()) {
      throw j.fehler("Unerwartete Zeichen nach dem Ende");
    }
    return wert;
  }

  public static Map<String, Object> objekt(String text) {
    Object wert = lesen(text);
    // Arrays and scalars are rejected as well, which GraphClient.sicherLesen turns into an empty
    // map.
    if (!(wert instanceof Map)) {
      throw new IllegalArgumentException("JSON-Objekt erwartet");
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> m = (Map<String, Object>) wert;
    return m;
  }

  private Object wert() {
    if (i >= t.length()) {
      throw fehler("Unerwartetes Ende");
    }
    char c = t.charAt(i);
    switch (c) {
      case '{':
        return objektLesen();
      case '[':
        return listeLesen();
      case '"':
        return zeichenkette();
      case 't':
        return wort("true", Boolean.TRUE);
      case 'f':
        return wort("false", Boolean.FALSE);
      case 'n':
        return wort("null", null);
      default:
        // Only '-' and digits start a number; a leading '+' or '.' is rejected here.
        if (c == '-' || (c >= '0' && c <= '9')) {
          return zahl();
        }
        throw fehler("Unerwartetes Zeichen '" + c + "'");
    }
  }

  private Map<String, Object> objektLesen() {
    Map<String, Object> m = new LinkedHashMap<>();
    // Skips the '{'. An empty object must be closed right after optional whitespace.
    i++;
    leer();
    if (zeichen() == '}') {
      i++;
      return m;
    }
    for (; ; ) {
      leer();
      // A key must follow each comma, so a trailing comma as in '{"a":1,}' fails here.
      if (zeichen() != '"') {
        throw fehler("Schlüssel erwartet");
      }
      String schluessel = zeichenkette();
      leer();
      erwarte(':');
      leer();
      // A repeated key overwrites the earlier value but keeps the first key's position in the
      // LinkedHashMap.
      m.put(schluessel, wert());
      leer();
      char c = zeichen();
      // The separator is consumed before it is checked, so an error position points just past it.
      i++;
      if (c == '}') {
        return m;
      }
      if (c != ',') {
        throw fehler("',' oder '}' erwartet");
      }
    }
  }

  private List<Object> listeLesen() {
    List<Object> l = new ArrayList<>();
    i++;
    leer();
    if (zeichen() == ']') {
      i++;
      return l;
    }
    for (; ; ) {
      leer();
      // A trailing comma as in '[1,]' fails inside wert() on the ']'.
      l.add(wert());
      leer();
      char c = zeichen();
      i++;
      if (c == ']') {
        return l;
      }
      if (c != ',') {
        throw fehler("',' oder ']' erwartet");
      }
    }
  }

  private String zeichenkette() {
    i++;
    StringBuilder sb = new StringBuilder();
    for (; ; ) {
      if (i >= t.length()) {
        throw fehler("Zeichenkette nicht abgeschlossen");
      }
      // Raw control characters are kept as they are; only the backslash escapes below are decoded.
      char c = t.charAt(i++);
      if (c == '"') {
        return sb.toString();
      }
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      if (i >= t.length()) {
        throw fehler("Escape am Ende");
      }
      char e = t.charAt(i++);
      switch (e) {
        case 'n':
          sb.append('\n');
          break;
        case 'r':
          sb.append('\r');
          break;
        case 't':
          sb.append('\t');
          break;
        case 'b':
          sb.append('\b');
          break;
        case 'f':
          sb.append('\f');
          break;
        case '"':
          sb.append('"');
          break;
        case '\\':
          sb.append('\\');
          break;
        case '/':
          sb.append('/');
          break;
        case 'u':
          if (i + 4 > t.length()) {
            throw fehler("\\u unvollständig");
          }
          try {
            sb.append((char) Integer.parseInt(t.substring(i, i + 4), 16));
          } catch (NumberFormatException x) {
            throw fehler("\\u ungültig");
          }
          i += 4;
          break;
        default:
          throw fehler("Unbekanntes Escape \\" + e);
      }
    }
  }

  private Object zahl() {
    int anfang = i;
    // The scan accepts digits and any of . e E + - in any order, and the parse step decides
    // validity, so '1-2' is rejected only there.
    boolean ganz = true;
    if (zeichen() == '-') {
      i++;
    }
    while (i < t.length()) {
      char c = t.charAt(i);
      if ((c >= '0' && c <= '9')) {
        i++;
      } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
        ganz = false;
        i++;
      } else {
        break;
      }
    }
    String z = t.substring(anfang, i);
    try {
      // Whole numbers become Long. One outside the long range, such as 20 digits, falls through to
      // Double and loses precision, while '2.0' stays a Double.
      if (ganz) {
        try {
          return Long.parseLong(z);
        } catch (NumberFormatException ignored) {
          // sehr große Zahlen werden gerundet
        }
      }
      return Double.parseDouble(z);
    } catch (NumberFormatException e) {
      throw fehler("Ungültige Zahl " + z);
    }
  }

  private Object wort(String wort, Object wert) {
    // Only the word itself is checked. What follows it is judged by the caller, so 'truex' fails
    // at the separator or at the end check.
    if (!t.startsWith(wort, i)) {
      throw fehler(wort + " erwartet");
    }
    i += wort.length();
    return wert;
  }

  private void leer() {
    while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
      i++;
    }
  }

  private char zeichen() {
    if (i >= t.length()) {
      throw fehler("Unerwartetes Ende");
    }
    return t.charAt(i);
  }

  private void erwarte(char zeichen) {
    if (zeichen() != zeichen) {
      throw fehler("'" + zeichen + "' erwartet");
    }
    i++;
  }

  private IllegalArgumentException fehler(String meldung) {
    return new IllegalArgumentException("Ungültiges JSON an Stelle " + i + ": " + meldung);
  }

  /** Schreibt einen Wert als JSON. */
  public static String schreiben(Object wert) {
    StringBuilder sb = new StringBuilder();
    schreiben(sb, wert);
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  private static void schreiben(StringBuilder sb, Object wert) {
    if (wert == null) {
      sb.append("null");
    } else if (wert instanceof String) {
      zeichenketteSchreiben(sb, (String) wert);
    } else if (wert instanceof Boolean) {
      sb.append(wert);
    } else if (wert instanceof Double || wert instanceof Float) {
      double d = ((Number) wert).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        sb.append("null");
      } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
        sb.append((long) d);
      } else {
        sb.append(d);
      }
    } else if (wert instanceof Number) {
      // Other Number types are written through longValue(), so any fraction they carry is dropped.
      sb.append(((Number) wert).longValue());
    } else if (wert instanceof Map) {
      sb.append('{');
      boolean erster = true;
      for (Map.Entry<Object, Object> e : ((Map<Object, Object>) wert).entrySet()) {
        if (!erster) {
          sb.append(',');
        }
        erster = false;
        // Keys of any type are written as their String.valueOf text.
        zeichenketteSchreiben(sb, String.valueOf(e.getKey()));
        sb.append(':');
        schreiben(sb, e.getValue());
      }
      sb.append('}');
    } else if (wert instanceof Iterable) {
      sb.append('[');
      boolean erster = true;
      for (Object e : (Iterable<Object>) wert) {
        if (!erster) {
          sb.append(',');
        }
        erster = false;
        schreiben(sb, e);
      }
      sb.append(']');
    } else {
      // Any other object is written as its toString() text in quotes.
      zeichenketteSchreiben(sb, wert.toString());
    }
  }

  private static void zeichenketteSchreiben(StringBuilder sb, String s) {
    sb.append('"');
    for (int j = 0; j < s.length(); j++) {
      char c = s.charAt(j);
      switch (c) {
        case '"':
          sb.append("\\\"");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\b':
          sb.append("\\b");
          break;
        case '\f':
          sb.append("\\f");
          break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
  }

  // --- Komfort zum Lesen ---------------------------------------------------

  /** Wert als Text (bei fehlendem Schlüssel {@code null}). */
  public static String text(Map<String, Object> o, String schluessel) {
    Object wert = o == null ? null : o.get(schluessel);
    // Any value is returned via toString(), so a Long 5 gives '5' and a Double gives text such as
    // '3599.0'.
    return wert == null ? null : wert.toString();
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> unterobjekt(Map<String, Object> o, String schluessel) {
    Object wert = o == null ? null : o.get(schluessel);
    return wert instanceof Map ? (Map<String, Object>) wert : null;
  }

  @SuppressWarnings("unchecked")
  public static List<Object> liste(Map<String, Object> o, String schluessel) {
    Object wert = o == null ? null : o.get(schluessel);
    // A missing or non-list value yields a fresh empty list, so callers can loop without a null
    // check.
    return wert instanceof List ? (List<Object>) wert : new ArrayList<Object>();
  }
}
