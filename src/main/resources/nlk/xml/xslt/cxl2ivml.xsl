<?xml version="1.0" encoding="UTF-8"?>
<!--
  CXL to IVML 1.7 (IVMLHelper.toIVML).

  Input: cmap.xml, the map as CXLExporter writes it (cxl:cmap with cxl:res-meta and cxl:map).
  The other parts are read with document() from the same temporary folder, where toIVML has
  written them: annotations.xml, presentations.xml, dt.xml, soup.xml and recorder.xml. A part
  that was not there is written as <empty/> and is left out here.

  Output (an ivml:ivml document, version 1.7):
    ivml:metadata    the children of cxl:res-meta (Dublin Core / vCard), copied
    ivml:nodes       one ivml:node per concept and linking phrase: id, type, label and the box
                     as x, y (TOP-LEFT corner), width, height. CXL keeps the CENTER of a node in
                     x/y; ivml2cxl.xsl and cxl_pos_translation.xsl turn it back.
    ivml:edges       one ivml:edge per connection: id, from, to, optional ivml:point children
                     (control points, absolute coordinates as in CXL)
    ivml:appdata     the whole cxl:map (full fidelity; IVMLHelper.needsFixingPositions looks for
                     ivml:ivml/ivml:appdata/cxl:map) and one ivml:part per non-empty part file,
                     named annotations, presentations, dt, soup or recorder.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:cxl="http://cmap.quadenia.us/xml/cmap/"
    xmlns:ivml="urn:ivml"
    exclude-result-prefixes="cxl">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:key name="appearance" match="cxl:concept-appearance|cxl:linking-phrase-appearance" use="@id"/>
  <xsl:key name="conn-appearance" match="cxl:connection-appearance" use="@id"/>

  <xsl:template match="/">
    <xsl:apply-templates select="cxl:cmap"/>
  </xsl:template>

  <xsl:template match="cxl:cmap">
    <ivml:ivml version="1.7">
      <ivml:metadata>
        <xsl:copy-of select="cxl:res-meta/*"/>
      </ivml:metadata>
      <ivml:nodes>
        <xsl:apply-templates select="cxl:map/cxl:concept-list/cxl:concept"/>
        <xsl:apply-templates select="cxl:map/cxl:linking-phrase-list/cxl:linking-phrase"/>
      </ivml:nodes>
      <ivml:edges>
        <xsl:apply-templates select="cxl:map/cxl:connection-list/cxl:connection"/>
      </ivml:edges>
      <ivml:appdata>
        <xsl:copy-of select="cxl:map"/>
        <xsl:call-template name="part">
          <xsl:with-param name="name" select="'annotations'"/>
          <xsl:with-param name="doc" select="document('annotations.xml')"/>
        </xsl:call-template>
        <xsl:call-template name="part">
          <xsl:with-param name="name" select="'presentations'"/>
          <xsl:with-param name="doc" select="document('presentations.xml')"/>
        </xsl:call-template>
        <xsl:call-template name="part">
          <xsl:with-param name="name" select="'dt'"/>
          <xsl:with-param name="doc" select="document('dt.xml')"/>
        </xsl:call-template>
        <xsl:call-template name="part">
          <xsl:with-param name="name" select="'soup'"/>
          <xsl:with-param name="doc" select="document('soup.xml')"/>
        </xsl:call-template>
        <xsl:call-template name="part">
          <xsl:with-param name="name" select="'recorder'"/>
          <xsl:with-param name="doc" select="document('recorder.xml')"/>
        </xsl:call-template>
      </ivml:appdata>
    </ivml:ivml>
  </xsl:template>

  <!-- A part file holding only <empty/> (or nothing) is not written. -->
  <xsl:template name="part">
    <xsl:param name="name"/>
    <xsl:param name="doc"/>
    <xsl:if test="$doc/*[not(local-name() = 'empty' and namespace-uri() = '')]">
      <ivml:part name="{$name}">
        <xsl:copy-of select="$doc/*"/>
      </ivml:part>
    </xsl:if>
  </xsl:template>

  <xsl:template match="cxl:concept | cxl:linking-phrase">
    <xsl:variable name="a" select="key('appearance', @id)"/>
    <ivml:node id="{@id}" label="{@label}">
      <xsl:attribute name="type">
        <xsl:choose>
          <xsl:when test="self::cxl:concept">concept</xsl:when>
          <xsl:otherwise>linking-phrase</xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:if test="$a/@x and $a/@y">
        <xsl:variable name="w">
          <xsl:choose>
            <xsl:when test="$a/@width"><xsl:value-of select="$a/@width"/></xsl:when>
            <xsl:otherwise>0</xsl:otherwise>
          </xsl:choose>
        </xsl:variable>
        <xsl:variable name="h">
          <xsl:choose>
            <xsl:when test="$a/@height"><xsl:value-of select="$a/@height"/></xsl:when>
            <xsl:otherwise>0</xsl:otherwise>
          </xsl:choose>
        </xsl:variable>
        <xsl:attribute name="x"><xsl:value-of select="$a/@x - $w div 2"/></xsl:attribute>
        <xsl:attribute name="y"><xsl:value-of select="$a/@y - $h div 2"/></xsl:attribute>
        <xsl:attribute name="width"><xsl:value-of select="$w"/></xsl:attribute>
        <xsl:attribute name="height"><xsl:value-of select="$h"/></xsl:attribute>
      </xsl:if>
    </ivml:node>
  </xsl:template>

  <xsl:template match="cxl:connection">
    <ivml:edge id="{@id}" from="{@from-id}" to="{@to-id}">
      <xsl:for-each select="key('conn-appearance', @id)/cxl:control-point">
        <ivml:point x="{@x}" y="{@y}"/>
      </xsl:for-each>
    </ivml:edge>
  </xsl:template>

</xsl:stylesheet>
