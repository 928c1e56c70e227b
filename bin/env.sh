# Class path and JVM settings shared by the start scripts; the jars come from "mvn -B verify".
HOME_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
CP="$HOME_DIR/001_platform/target/platform-server-3.0.0.jar:$HOME_DIR/001_platform/target/lib/*"
JAVA_OPTS="-Dorg.apache.activemq.SERIALIZABLE_PACKAGES=java.lang,java.util,java.net,javax.jms,javax.security,org.apache.activemq,org.fusesource.hawtbuf,com.zenvatra,org.openrdf"
