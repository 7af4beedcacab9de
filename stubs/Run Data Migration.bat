# Stand-in for the migration script that the data integration tool's installation puts beside the
# jar; the jobs it runs belong to that tool, not to this program. Written for the cmd stand-in (sh):
# it prints the migration it would run, from kettle/.kettle/kettle.properties in the working
# directory (keys that have values, passwords left out) and its two arguments.
properties=kettle/.kettle/kettle.properties
if [ ! -f "$properties" ]; then
  echo "$properties not found" >&2
  exit 1
fi
echo "Data migration with log level $1 and batch size $2"
# the keys with this prefix that have values, passwords left out, unescaped
settings() {
  grep "^$1[A-Z_]*=." "$properties" | grep -v '^[A-Z_]*_PASS=' | sed 's/\\\(.\)/\1/g; s/^/  /'
}
echo "Source:"
settings DB_IN_
echo "Destination:"
settings DB_OUT_
echo "Data migration finished (stand-in: the data integration jobs were not run)"
