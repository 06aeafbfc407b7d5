<?xml version="1.0" encoding="UTF-8"?>
<!--
  IVML 1.7 to the Recorder (map history) part (read by toCXL but not decoded),
  run by IVMLHelper.toCXL over the upgraded IVML file.

  cxl2ivml.xsl keeps this part, as its own XML marshaller wrote it, in
  ivml:ivml/ivml:appdata/ivml:part[@name='recorder']; the element inside it is written out as the whole
  document. When the IVML has no such part the output is empty (no root element), which
  XMLHelper.loadXML reads as null, and toCXL then leaves the part out.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ivml="urn:ivml">

  <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:copy-of select="(ivml:ivml/ivml:appdata/ivml:part[@name = 'recorder']/*)[1]"/>
  </xsl:template>

</xsl:stylesheet>
