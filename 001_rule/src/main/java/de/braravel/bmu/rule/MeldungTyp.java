/*
 * Describes the message attached to a rule definition: error class, severity level, description,
 * code and remedy, each with a getter and setter.
 */
package de.braravel.bmu.rule;

import de.braravel.bmu.rule.def.MeldungTypImpl;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

@XmlJavaTypeAdapter(MeldungTypImpl.Adapter.class)
public interface MeldungTyp extends Serializable
{
  enum FehlerKlasse
  {
    KEINFEHLER, KEINXML, KEINSCHEMA, SIGNATURFEHLER, INHALTFEHLT, INHALTFALSCH, ANHANG, SONSTIGES
  }

  FehlerKlasse getKlasse();

  void setKlasse(FehlerKlasse klasse);

  enum FehlerStufe
  {
    /**
     * Levels run from 0 for DEBUG up to 4 for FATAL, so a higher number means more severe.
     */
    FATAL(4), FEHLER(3), WARNUNG(2), INFO(1), DEBUG(0);

    private int _stufe;

    private FehlerStufe(int stufe)
    {
      _stufe = stufe;
    }

    public int getStufe()
    {
      return _stufe;
    }

    /**
     * Inverse of getStufe: 3 gives FEHLER, while any value outside 0 to 4, such as 5 or -1, gives
     * null.
     */
    public static FehlerStufe getFehlerStufe(int i)
    {
      if (i == 0)
        return DEBUG;
      else if (i == 1)
        return INFO;
      else if (i == 2)
        return WARNUNG;
      else if (i == 3)
        return FEHLER;
      else if (i == 4)
        return FATAL;
      return null;
    }

  }

  FehlerStufe getStufe();

  void setStufe(FehlerStufe stufe);

  String getBeschreibung();

  void setBeschreibung(String beschreibung);

  String getCode();

  void setCode(String code);

  String getAbhilfe();

  void setAbhilfe(String abhilfe);
}
