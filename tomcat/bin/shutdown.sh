#!/bin/sh
# Stops the local brain through Tomcat's Ajp12 connector (see conf/server.xml).
cd "$(dirname "$0")" || exit 1
TOMCAT_HOME=$(cd .. && pwd)
TARGET=$(cd ../.. && pwd)/target
java -Dtomcat.home="$TOMCAT_HOME" -Djava.net.preferIPv4Stack=true \
    -cp "$TARGET/classes:$TARGET/dependency/*" org.apache.tomcat.startup.Tomcat -stop
