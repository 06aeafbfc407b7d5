<?xml version="1.0" encoding="UTF-8"?>
<!--
  IVML 1.7 to CXL, map part (IVMLHelper.toCXL). The output (cmap-step1.xml) still has node
  positions as IVML keeps them, the TOP-LEFT corner of each node's box, possibly negative or
  fractional; cxl_pos_translation.xsl turns them into the CXL node centers that
  CXLImporter.getDecodedMap reads.

  Output: a cxl:cmap with
    cxl:res-meta  the children of ivml:metadata;
    cxl:map       when the IVML was written by cxl2ivml.xsl (ivml:appdata/cxl:map present), a copy
                  of that map in which each concept/linking-phrase appearance gets its x/y from the
                  node's box in ivml:nodes (so a move made by another IVML tool is kept); a node
                  missing from ivml:nodes gets its CXL center turned back into a top-left corner.
                  Otherwise (IVML from another tool) a map built from ivml:nodes and ivml:edges:
                  nodes of type "linking-phrase" become linking phrases, all other nodes concepts,
                  edges connections; a node without a box gets no x/y (IVMLMod then lays it out).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ivml="urn:ivml"
    xmlns="http://cmap.quadenia.us/xml/cmap/"
    xmlns:cxl="http://cmap.quadenia.us/xml/cmap/"
    exclude-result-prefixes="ivml">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:key name="node" match="ivml:nodes/ivml:node" use="@id"/>

  <xsl:template match="/">
    <xsl:apply-templates select="ivml:ivml"/>
  </xsl:template>

  <xsl:template match="ivml:ivml">
    <cmap>
      <res-meta>
        <xsl:copy-of select="ivml:metadata/*"/>
      </res-meta>
      <xsl:choose>
        <xsl:when test="ivml:appdata/cxl:map">
          <xsl:apply-templates select="ivml:appdata/cxl:map[1]" mode="copy"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="build-map"/>
        </xsl:otherwise>
      </xsl:choose>
    </cmap>
  </xsl:template>

  <!-- Copy of the map kept in appdata, node positions taken from ivml:nodes. -->
  <xsl:template match="@*|node()" mode="copy">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()" mode="copy"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="cxl:concept-appearance | cxl:linking-phrase-appearance" mode="copy">
    <xsl:variable name="n" select="key('node', @id)"/>
    <xsl:copy>
      <xsl:copy-of select="@*[name() != 'x' and name() != 'y']"/>
      <xsl:choose>
        <xsl:when test="$n/@x and $n/@y">
          <xsl:attribute name="x"><xsl:value-of select="$n/@x"/></xsl:attribute>
          <xsl:attribute name="y"><xsl:value-of select="$n/@y"/></xsl:attribute>
        </xsl:when>
        <xsl:when test="@x and @y">
          <xsl:attribute name="x"><xsl:value-of select="@x - sum(@width) div 2"/></xsl:attribute>
          <xsl:attribute name="y"><xsl:value-of select="@y - sum(@height) div 2"/></xsl:attribute>
        </xsl:when>
      </xsl:choose>
      <xsl:apply-templates select="node()" mode="copy"/>
    </xsl:copy>
  </xsl:template>

  <!-- Map built from the generic IVML graph. -->
  <xsl:template name="build-map">
    <xsl:variable name="concepts" select="ivml:nodes/ivml:node[not(@type = 'linking-phrase')]"/>
    <xsl:variable name="phrases" select="ivml:nodes/ivml:node[@type = 'linking-phrase']"/>
    <map>
      <concept-list>
        <xsl:for-each select="$concepts">
          <concept id="{@id}" label="{@label}"/>
        </xsl:for-each>
      </concept-list>
      <linking-phrase-list>
        <xsl:for-each select="$phrases">
          <linking-phrase id="{@id}" label="{@label}"/>
        </xsl:for-each>
      </linking-phrase-list>
      <connection-list>
        <xsl:for-each select="ivml:edges/ivml:edge">
          <connection id="{@id}" from-id="{@from}" to-id="{@to}"/>
        </xsl:for-each>
      </connection-list>
      <concept-appearance-list>
        <xsl:for-each select="$concepts">
          <concept-appearance id="{@id}">
            <xsl:copy-of select="@x | @y | @width | @height"/>
          </concept-appearance>
        </xsl:for-each>
      </concept-appearance-list>
      <linking-phrase-appearance-list>
        <xsl:for-each select="$phrases">
          <linking-phrase-appearance id="{@id}">
            <xsl:copy-of select="@x | @y | @width | @height"/>
          </linking-phrase-appearance>
        </xsl:for-each>
      </linking-phrase-appearance-list>
      <connection-appearance-list>
        <xsl:for-each select="ivml:edges/ivml:edge">
          <connection-appearance id="{@id}" from-pos="center" to-pos="center">
            <xsl:for-each select="ivml:point">
              <control-point x="{@x}" y="{@y}"/>
            </xsl:for-each>
          </connection-appearance>
        </xsl:for-each>
      </connection-appearance-list>
    </map>
  </xsl:template>

</xsl:stylesheet>
