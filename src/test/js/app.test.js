const test = require('node:test');
const assert = require('node:assert');
const Lingo = require('../../main/assets/app.js');

test('a word needs text and a tag that speakIn accepts, and is kept once', () => {
  const words = [];
  assert.strictEqual(Lingo.add(words, '  ', 'nothing', 'sv'), 'Type a word first.');
  assert.notStrictEqual(Lingo.add(words, 'hej', 'hello', 'en_US'), '');
  assert.strictEqual(Lingo.add(words, ' hej ', 'hello', 'sv'), '');
  assert.strictEqual(Lingo.add(words, 'hej', 'hi', 'sv'), '');
  assert.deepStrictEqual(words, [{ word: 'hej', meaning: 'hello', tag: 'sv' }]);
});

test('a merge keeps one entry per word and language', () => {
  const mine = [{ word: 'hej', meaning: 'hello', tag: 'sv' }];
  const theirs = [{ word: 'hej', meaning: 'hi', tag: 'sv' }, { word: 'hej', meaning: 'hi', tag: 'da' }];
  assert.deepStrictEqual(Lingo.merge(mine, theirs), [mine[0], theirs[1]]);
});

test('the game scores right answers and its progress survives a restart', () => {
  const words = [{ word: 'Hej', meaning: 'hello', tag: 'sv' }, { word: 'tack', meaning: 'thanks', tag: 'sv' }];
  const game = { i: 0, score: 0 };
  assert.strictEqual(Lingo.answer(words, game, ' hej '), true);
  const kept = JSON.parse(JSON.stringify(game));
  assert.strictEqual(Lingo.answer(words, kept, 'takk'), false);
  assert.deepStrictEqual(kept, { i: 2, score: 1 });
});
