#!/bin/sh
# Starts the Six Degrees local brain: Tomcat 3.2.4 with conf/server.xml, from ${tomcat.home}/bin,
# so that PersistenceManager's folder ${user.dir}/../${user.name} is ${tomcat.home}/<user>.
# Build first with `mvn -B test` (or `mvn -B package -DskipTests`).
cd "$(dirname "$0")" || exit 1
TOMCAT_HOME=$(cd .. && pwd)
TARGET=$(cd ../.. && pwd)/target
mkdir -p ../logs
java -Dtomcat.home="$TOMCAT_HOME" -Djava.library.path="$TARGET/native" -Djava.net.preferIPv4Stack=true \
    -Doutlook.store="$TOMCAT_HOME/outlook-store" $SIXDEGREES_OPTS -cp "$TARGET/classes:$TARGET/dependency/*" org.apache.tomcat.startup.Tomcat "$@" \
    >> ../logs/tomcat.out 2>&1 &
