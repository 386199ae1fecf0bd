// جسر الرسائل: يُشغّله MainActivity بعد كل تحميل للصفحة، وتشغيله مرتين لا يضر.
// window.__mhfSmsPush(open) يقرأ الرسائل المحفوظة [الوقت، المرسل، النص] ويسلّمها لقائمة الصفحة،
// ويفتح القائمة حين يكون open صحيحاً أو حين يقول takeOpenSms() ذلك.
window.__mhfSmsPush = function (open) {
  var b = window.MahfazatiBridge;
  if (!b) return;
  var rows = [];
  try { rows = JSON.parse(b.getSms(0)) || []; } catch (e) { rows = []; }
  var show = false;
  try { show = b.takeOpenSms(); } catch (e) {}
  window.dispatchEvent(new CustomEvent('mhfsms', { detail: { rows: rows, open: show || !!open } }));
};
window.__mhfSmsPush(false);
