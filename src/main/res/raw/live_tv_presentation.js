(function (selector, frame) {
  function fill(element) {
    var style = element.style;
    style.position = 'fixed';
    style.left = '0';
    style.top = '0';
    style.width = '100vw';
    style.height = '100vh';
    style.margin = '0';
    style.zIndex = '2147483647';
    style.background = '#000';
  }
  var doc = document;
  if (frame) {
    var holder = document.querySelector(frame);
    try {
      doc = holder && holder.contentDocument;
    } catch (error) {
      doc = null;
    }
    if (!doc) {
      return false;
    }
  }
  var player = doc.querySelector(selector);
  if (!player) {
    return false;
  }
  if (frame) {
    fill(holder);
  }
  fill(player);
  document.documentElement.style.overflow = 'hidden';
  document.body.style.overflow = 'hidden';
  return true;
})
