// The page's side of the account proxy: Go2ChinaAccount.request(id, json) sends an action, and
// the app answers with window.valsanoAccountReply(id, status, chunk, last) calls in order.
const pending = new Map();
let counter = 0;

window.valsanoAccountReply = (id, status, chunk, last) => {
  const waiting = pending.get(id);
  if (!waiting) return;
  waiting.chunks.push(chunk);
  if (!last) return;
  pending.delete(id);
  waiting.resolve({ status, body: waiting.chunks.join('') });
};

// Resolves with { status, body } once the last chunk arrives; an empty action asks for the session.
window.valsanoAccountRequest = (action) => new Promise((resolve, reject) => {
  const id = 'account-' + (++counter);
  pending.set(id, { chunks: [], resolve });
  const json = action == null ? '' : JSON.stringify(action);
  if (!window.Go2ChinaAccount || !window.Go2ChinaAccount.request(id, json)) {
    pending.delete(id);
    reject(new Error('Account request refused'));
  }
});
