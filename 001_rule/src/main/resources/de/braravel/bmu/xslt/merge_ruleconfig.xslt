<?xml version="1.0" encoding="UTF-8"?>
<!--
  Legt eine Regelkonfiguration (Datei SRC_PATH) über die Default-Konfiguration (Haupteingabe):
  jede RuleDef der Datei ersetzt die RuleDef der Default-Konfiguration mit derselben id, RuleDefs mit
  neuer id werden angehängt, RuleDefRefOK und RuleDefRefError der Datei ersetzen die der
  Default-Konfiguration, die Attribute ihres Wurzelelements die des Default-Wurzelelements.
  Alles andere bleibt wie in der Default-Konfiguration.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8"/>

  <!-- absoluter Dateipfad der Regelkonfiguration -->
  <xsl:param name="SRC_PATH"/>

  <!-- Dateipfad als file-URI: /tmp/a.xml ergibt file:///tmp/a.xml, C:\tmp\a.xml ergibt file:///C:/tmp/a.xml -->
  <xsl:variable name="path" select="translate($SRC_PATH, '\', '/')"/>
  <xsl:variable name="uri" select="concat('file://', substring('/', 1, number(not(starts-with($path, '/')))), $path)"/>
  <xsl:variable name="src" select="document($uri)/*"/>

  <!-- Ist die Datei nicht lesbar, bleibt die Ausgabe leer, so dass das Laden scheitert. -->
  <xsl:template match="/*">
    <xsl:choose>
      <xsl:when test="not($src)">
        <xsl:message>Regelkonfiguration nicht lesbar: <xsl:value-of select="$SRC_PATH"/></xsl:message>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy>
          <xsl:copy-of select="@*"/>
          <xsl:copy-of select="$src/@*"/>
          <xsl:apply-templates select="*"/>
          <xsl:copy-of select="$src/RuleDef[not(@id = current()/RuleDef/@id)]"/>
        </xsl:copy>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="RuleDefRefOK | RuleDefRefError">
    <xsl:variable name="name" select="local-name()"/>
    <xsl:choose>
      <xsl:when test="$src/*[local-name() = $name]">
        <xsl:copy-of select="$src/*[local-name() = $name][1]"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="RuleDef">
    <xsl:variable name="id" select="@id"/>
    <xsl:choose>
      <xsl:when test="$src/RuleDef[@id = $id]">
        <xsl:copy-of select="$src/RuleDef[@id = $id][1]"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
