/*
 * Maps the three supported version strings to enum constants and back, matching strings exactly.
 */
package de.braravel.bmu.rule;

public enum BMUVersion
{
  V103("1.03"),
  V104("1.04"),
  V105("1.05");

  private String _version;

  BMUVersion(String version)
  {
    _version = version;
  }

  public String getVersion()
  {
    return _version;
  }

  /**
   * Any other string, such as "1.06", yields null, and a null argument throws
   * NullPointerException.
   */
  public static BMUVersion lookupVersion(String version)
  {
    for (BMUVersion bmuVersion : values())
      if (version.equals(bmuVersion.getVersion()))
        return bmuVersion;

    return null;
  }

}
