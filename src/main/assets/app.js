// Lingo's page: a word list, a practice game in a panel and sync, all kept in localStorage.
// Lingo holds the rules; the rest joins them to the page and to the app's bridge, NativeApp.
'use strict';
const Lingo = {
  /** Adds a word to words unless it is there already; gives what is wrong, or '' when added. */
  add(words, word, meaning, tag) {
    word = word.trim();
    if (!word) return 'Type a word first.';
    if (!/^[a-z]{2,3}(-[A-Z]{2})?$/.test(tag)) return 'The language is a tag such as sv or pt-BR.';
    if (!words.some(w => w.word === word && w.tag === tag)) words.push({ word, meaning: meaning.trim(), tag });
    return '';
  },
  /** The union of two lists, one entry per word and language, the first list's entry kept. */
  merge(mine, theirs) {
    const all = new Map();
    for (const w of [...mine, ...theirs]) if (!all.has(w.tag + ' ' + w.word)) all.set(w.tag + ' ' + w.word, w);
    return [...all.values()];
  },
  /** Scores the answer to the game's current word and moves on; true when it was right. */
  answer(words, game, typed) {
    const right = typed.trim().toLowerCase() === words[game.i].word.toLowerCase();
    if (right) game.score++;
    game.i++;
    return right;
  },
};

if (typeof document !== 'undefined') {
  const $ = id => document.getElementById(id);
  const kept = (key, none) => JSON.parse(localStorage.getItem(key)) || none;
  let words = kept('words', []), game = kept('game', null);
  const save = () => { localStorage.words = JSON.stringify(words); localStorage.game = JSON.stringify(game); };
  const tell = text => { $('msg').textContent = text; };
  const button = (text, click) => {
    const b = document.createElement('button');
    b.textContent = text;
    b.onclick = click;
    return b;
  };
  const list = () => $('list').replaceChildren(...words.map(w => {
    const li = document.createElement('li');
    li.textContent = `${w.word} (${w.tag}) – ${w.meaning} `;
    li.append(button('Say', () => NativeApp.speakIn(w.word, w.tag)),
      button('Copy', () => NativeApp.copy(`${w.word} – ${w.meaning}`)));
    return li;
  }));
  const show = () => {
    const open = !!(game && game.open);
    $('game').hidden = !open;
    NativeApp.backNeeded(open);
    if (!open) return;
    const done = game.i >= words.length;
    $('guess').hidden = done;
    $('ask').textContent = done ? 'Done!' : `${words[game.i].meaning} = ?`;
    $('score').textContent = `Score: ${game.score} of ${game.i}`;
  };
  $('add').onsubmit = e => {
    e.preventDefault();
    const wrong = Lingo.add(words, $('word').value, $('meaning').value, $('tag').value);
    tell(wrong);
    if (!wrong) { $('word').value = $('meaning').value = ''; save(); list(); }
  };
  $('play').onclick = () => {
    if (!words.length) return tell('Add a word first.');
    if (!game || game.i >= words.length) game = { i: 0, score: 0 };
    game.open = true;
    save(); show();
  };
  $('guess').onsubmit = e => {
    e.preventDefault();
    const word = words[game.i].word;
    $('said').textContent = Lingo.answer(words, game, $('typed').value) ? 'Right!' : `Wrong: ${word}`;
    $('typed').value = '';
    save(); show();
  };
  window.lingoBack = () => { game.open = false; save(); show(); };
  $('close').onclick = window.lingoBack;
  $('about').onclick = () => NativeApp.about();
  const address = NativeApp.syncAddress();
  $('sync').hidden = !address;
  $('sync').onclick = async () => {
    try {
      const got = await fetch(address);
      if (!got.ok) throw new Error(got.status);
      words = Lingo.merge(words, await got.json());
      save(); list();
      const put = await fetch(address, { method: 'PUT', headers: { 'Content-Type': 'application/json' },
        body: JSON.stringify(words) });
      if (!put.ok) throw new Error(put.status);
      tell('Synced.');
    } catch (e) {
      tell(`Sync failed: ${e.message}`);
    }
  };
  list(); show();
}

if (typeof module !== 'undefined') module.exports = Lingo;
