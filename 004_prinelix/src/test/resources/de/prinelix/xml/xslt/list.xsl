<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="item.xsl"/>
  <xsl:param name="title" select="'none'"/>
  <xsl:template match="/orders">
    <list title="{$title}"><xsl:apply-templates select="order"/></list>
  </xsl:template>
</xsl:stylesheet>
