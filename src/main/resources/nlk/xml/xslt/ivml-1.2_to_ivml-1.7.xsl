<?xml version="1.0" encoding="UTF-8"?>
<!--
  IVML upgrade to 1.7, the first step of IVMLHelper.toCXL; all later steps (ivml2cxl, ivml2dt,
  ivml2soup, ivml2annotations, ivml2presentation, ivml2recorder) read this stylesheet's output.

  The code does not say how an older (1.2) IVML file differs from 1.7, so this is the plainest
  upgrade the later steps can read: the document is copied unchanged and the ivml:ivml root is
  stamped version="1.7". A 1.7 file passes through unchanged.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ivml="urn:ivml">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/ivml:ivml">
    <xsl:copy>
      <xsl:copy-of select="@*[name() != 'version']"/>
      <xsl:attribute name="version">1.7</xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
