#!/bin/sh
# Runs a class of the program against the STAND-IN GP3WH warehouse: an H2 file database in Oracle mode,
# made from src/main/resources/schema.sql and stubs/gp3wh.sql on first use (db/, which git ignores).
# Usage: stubs/run.sh CLASS [ARGS...], e.g. stubs/run.sh symedex.AutoSymedex 10:30
cd "$(dirname "$0")/.." || exit 1
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath || exit 1
CP="target/classes:$(cat target/classpath)"
URL="jdbc:h2:./db/gp3;MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;AUTO_SERVER=TRUE"
if [ ! -f db/gp3.mv.db ]; then
    for script in src/main/resources/schema.sql stubs/gp3wh.sql; do
        java -cp "$CP" org.h2.tools.RunScript -url "$URL" -user OWB_DWH -password YOUR_DB_PASSWORD -script "$script" || exit 1
    done
fi
exec java -cp "$CP" -Dgp3.driver=org.h2.Driver -Dgp3.url="$URL" "$@"
