<?xml version="1.0" encoding="UTF-8"?>
<!--
  Coordinates translation (IVMLHelper.toCXL), run over ivml2cxl.xsl's output (cmap-step1.xml);
  its output, cmap.xml, is decoded by CXLImporter.getDecodedMap.

  IVML gives each node's box by its top-left corner, CXL by its center, as whole, non-negative
  numbers (GraphicalNode rejects negative positions). So each concept/linking-phrase appearance
  that has x and y gets x + width/2 and y + height/2, rounded and raised to 0 when negative; each
  connection control point is rounded and raised to 0 the same way. Everything else is copied.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cxl="http://cmap.quadenia.us/xml/cmap/">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="cxl:concept-appearance[@x and @y] | cxl:linking-phrase-appearance[@x and @y]">
    <xsl:copy>
      <xsl:copy-of select="@*[name() != 'x' and name() != 'y']"/>
      <xsl:attribute name="x">
        <xsl:call-template name="coordinate">
          <xsl:with-param name="v" select="@x + sum(@width) div 2"/>
        </xsl:call-template>
      </xsl:attribute>
      <xsl:attribute name="y">
        <xsl:call-template name="coordinate">
          <xsl:with-param name="v" select="@y + sum(@height) div 2"/>
        </xsl:call-template>
      </xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="cxl:control-point[@x and @y]">
    <xsl:copy>
      <xsl:copy-of select="@*[name() != 'x' and name() != 'y']"/>
      <xsl:attribute name="x">
        <xsl:call-template name="coordinate">
          <xsl:with-param name="v" select="number(@x)"/>
        </xsl:call-template>
      </xsl:attribute>
      <xsl:attribute name="y">
        <xsl:call-template name="coordinate">
          <xsl:with-param name="v" select="number(@y)"/>
        </xsl:call-template>
      </xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- A whole number, at least 0. -->
  <xsl:template name="coordinate">
    <xsl:param name="v"/>
    <xsl:choose>
      <xsl:when test="$v &lt; 0">0</xsl:when>
      <xsl:otherwise><xsl:value-of select="round($v)"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
