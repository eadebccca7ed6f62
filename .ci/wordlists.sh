#!/bin/bash
# Makes the word-list assets mots_scrabble_{fr,an,es}.txt in the folder given as $1, from Debian's
# word-list packages (installed when missing). UtilityFunctions reads one upper-case word a line and
# draws a line below 130557 (fr), 186029 (an) or 145765 (es): each list must have at least that many.
# A word is kept when it is not a proper noun and, with its accents dropped, is plain A-Z (as
# UtilityFunctions.evalAnswer leaves a typed answer). The lines are shuffled (fixed seed), so the
# drawn lines cover the whole alphabet.
# Spanish: wspanish has too few words, so hunspell-es's stems and their plurals (-S/-ES forms that
# hunspell-tools' unmunch makes from hunspell-es) are added.
set -euo pipefail
OUT=$1
SELF="$0"
mkdir -p "$OUT"
if [ "$OUT/mots_scrabble_fr.txt" -nt "$SELF" ] && [ "$OUT/mots_scrabble_an.txt" -nt "$SELF" ] \
    && [ "$OUT/mots_scrabble_es.txt" -nt "$SELF" ]; then
  exit 0
fi

DICT=/usr/share/dict
HUN=/usr/share/hunspell
if [ ! -f $DICT/french ] || [ ! -f $DICT/american-english-huge ] || [ ! -f $DICT/spanish ] \
    || [ ! -f $HUN/es_ES.dic ] || ! command -v unmunch >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq wfrench wamerican-huge wspanish hunspell-es hunspell-tools >/dev/null
fi

export LC_ALL=C.UTF-8
# lower-case entries only, accents dropped, upper-cased, plain A-Z, one of each
words() { grep -v '^[[:upper:]]' | iconv -f UTF-8 -t ASCII//TRANSLIT | tr 'a-z' 'A-Z' | grep -E '^[A-Z]+$' | sort -u; }
shuffle() { shuf --random-source=<(yes); }
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

words < $DICT/french | shuffle > "$TMP/fr"
words < $DICT/american-english-huge | shuffle > "$TMP/an"

{ cat $DICT/spanish; tail -n +2 $HUN/es_ES.dic | cut -d/ -f1; } | words > "$TMP/es_base"
unmunch $HUN/es_ES.dic $HUN/es_ES.aff 2>/dev/null | words \
  | awk 'NR==FNR { base[$0]; next } /S$/ && (substr($0, 1, length($0) - 1) in base || /ES$/ && substr($0, 1, length($0) - 2) in base)' "$TMP/es_base" - \
  | sort -u - "$TMP/es_base" | shuffle > "$TMP/es"

check() { # <file> <lines needed>
  local n; n=$(wc -l < "$1")
  if [ "$n" -lt "$2" ]; then echo "wordlists.sh: $1 has $n words, fewer than $2" >&2; exit 1; fi
}
check "$TMP/fr" 130557
check "$TMP/an" 186029
check "$TMP/es" 145765
mv "$TMP/fr" "$OUT/mots_scrabble_fr.txt"
mv "$TMP/an" "$OUT/mots_scrabble_an.txt"
mv "$TMP/es" "$OUT/mots_scrabble_es.txt"
