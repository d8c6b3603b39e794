#!/bin/sh
# Rebuilds sgbus.zip and sgmrt.zip (one entry, the SQLite file) from sgbus.sql and sgmrt.sql.
cd "$(dirname "$0")" || exit 1
for n in sgbus sgmrt; do
	rm -f $n $n.zip && sqlite3 $n < $n.sql && touch -t 202001010000 $n && zip -qX $n.zip $n && rm $n || exit 1
done
