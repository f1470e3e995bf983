<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="name" select="'nobody'"/>
  <xsl:template match="/"><greeting>jar:<xsl:value-of select="$name"/></greeting></xsl:template>
</xsl:stylesheet>
