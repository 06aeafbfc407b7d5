  // Script of an exported map page. popUpEvt(event, id) shows the hidden layer named id (the
  // pop-up menu of a concept's resources) beside the mouse, or opens id as an address when no
  // layer has that name; popDown() hides the layer showing; openResource(event, url) opens url
  // in a new window.
  var _shown = null;
  function popDown() {
    if (_shown != null) { _shown.style.visibility = "hidden"; _shown = null; }
  }
  function stopEvt(e) {
    if (e.stopPropagation) e.stopPropagation(); else e.cancelBubble = true;
  }
  function popUpEvt(evt, id) {
    var e = evt ? evt : window.event;
    popDown();
    var div = document.getElementById(id);
    if (div == null) {
      window.open(id, "_blank");
      stopEvt(e);
      return;
    }
    var x = (e.pageX != null) ? e.pageX : e.clientX + document.body.scrollLeft;
    var y = (e.pageY != null) ? e.pageY : e.clientY + document.body.scrollTop;
    div.style.left = (x + 2) + "px";
    div.style.top = (y + 2) + "px";
    div.style.visibility = "visible";
    _shown = div;
    stopEvt(e);
  }
  function openResource(evt, url) {
    var e = evt ? evt : window.event;
    popDown();
    window.open(url, "_blank");
    stopEvt(e);
  }
  document.onclick = popDown;
