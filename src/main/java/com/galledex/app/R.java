package com.galledex.app;

public final class R
{
  public static final class id
  {
    public static final int wurzel = 0x7f03000c;
    public static final int startbild = 0x7f030009;
    public static final int offline = 0x7f030006;
    public static final int rahmen = 0x7f030008;
    public static final int inhalt = 0x7f030004;
    public static final int status_grund = 0x7f03000a;
    public static final int navigations_grund = 0x7f030005;
    public static final int hinweis = 0x7f030001;
    public static final int hinweis_text = 0x7f030003;
    public static final int hinweis_aktion = 0x7f030002;
    public static final int fortschritt = 0x7f030000;
    public static final int offline_knopf = 0x7f030007;
    public static final int vollbild = 0x7f03000b;
  }

  public static final class drawable
  {
    public static final int startbild_logo = 0x7f020008;
    public static final int offline_symbol = 0x7f020007;
    public static final int knopf = 0x7f020002;
    public static final int hinweis_grund = 0x7f020001;
    public static final int fortschritt = 0x7f020000;
    public static final int kurzbefehl_kalender_symbol = 0x7f020004;
    public static final int kurzbefehl_kalender = 0x7f020003;
    public static final int kurzbefehl_postfach_symbol = 0x7f020006;
    public static final int kurzbefehl_postfach = 0x7f020005;
  }

  public static final class color
  {
    public static final int grund = 0x7f010000;
    public static final int tinte = 0x7f01000a;
    public static final int tinte_leise = 0x7f01000b;
    public static final int startbild = 0x7f010007;
    public static final int statusleiste = 0x7f010008;
    public static final int navigationsleiste = 0x7f010006;
    public static final int marke = 0x7f010005;
    public static final int knopf_farbe = 0x7f010003;
    public static final int hinweis_grund = 0x7f010002;
    public static final int hinweis_aktion = 0x7f010001;
    public static final int symbol_hintergrund = 0x7f010009;
    public static final int kurzbefehl_hintergrund = 0x7f010004;
  }

  public static final class string
  {
    public static final int app_name = 0x7f060001;
    public static final int offline_verbinde = 0x7f060012;
    public static final int offline_titel = 0x7f060011;
    public static final int offline_text = 0x7f060010;
    public static final int offline_erneut = 0x7f06000f;
    public static final int update_fehler = 0x7f060013;
    public static final int datei_waehlen = 0x7f060003;
    public static final int im_browser = 0x7f060007;
    public static final int download_laeuft = 0x7f060006;
    public static final int download_gespeichert = 0x7f060005;
    public static final int download_fehler = 0x7f060004;
    public static final int update_laedt = 0x7f060014;
    public static final int neue_version = 0x7f06000d;
    public static final int installieren = 0x7f060008;
    public static final int oeffnen = 0x7f06000e;
    public static final int laden = 0x7f06000c;
    public static final int keine_app = 0x7f060009;
    public static final int abbrechen = 0x7f060000;
    public static final int asset_statements = 0x7f060002;
    public static final int kurzbefehl_kalender = 0x7f06000a;
    public static final int kurzbefehl_postfach = 0x7f06000b;
  }

  public static final class xml
  {
    public static final int kurzbefehle = 0x7f080000;
  }

  public static final class mipmap
  {
    public static final int ic_launcher = 0x7f050000;
    public static final int ic_launcher_vordergrund = 0x7f050002;
    public static final int ic_launcher_monochrom = 0x7f050001;
  }

  public static final class layout
  {
    public static final int start = 0x7f040000;
  }

  public static final class style
  {
    public static final int Theme_Galledex_Start = 0x7f070000;
  }
}
