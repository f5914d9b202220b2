/*
 * JNIService: the native half of com.obnetia.sixdegrees.JNIService for this OS.
 * The addresses of this machine's interfaces, the resident size of the process, shutdown.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <stdio.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>

JNIEXPORT jstring JNICALL
Java_com_obnetia_sixdegrees_JNIService_getIpAddresses(JNIEnv *env, jclass cls)
{
    struct ifaddrs *list, *ifa;
    char all[4096] = "", addr[INET6_ADDRSTRLEN];

    if (getifaddrs(&list) != 0)
        return NULL;
    for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr == NULL)
            continue;
        if (ifa->ifa_addr->sa_family == AF_INET)
            inet_ntop(AF_INET, &((struct sockaddr_in *)ifa->ifa_addr)->sin_addr, addr, sizeof addr);
        else if (ifa->ifa_addr->sa_family == AF_INET6)
            inet_ntop(AF_INET6, &((struct sockaddr_in6 *)ifa->ifa_addr)->sin6_addr, addr, sizeof addr);
        else
            continue;
        if (strlen(all) + strlen(addr) + 2 > sizeof all)
            break;
        if (all[0] != '\0')
            strcat(all, " ");
        strcat(all, addr);
    }
    freeifaddrs(list);
    return (*env)->NewStringUTF(env, all);
}

JNIEXPORT jlong JNICALL
Java_com_obnetia_sixdegrees_JNIService_getProcessSize(JNIEnv *env, jclass cls)
{
    long pages = 0, resident = 0;
    FILE *statm = fopen("/proc/self/statm", "r");

    if (statm == NULL)
        return 0;
    if (fscanf(statm, "%ld %ld", &pages, &resident) != 2)
        resident = 0;
    fclose(statm);
    return (jlong)resident * sysconf(_SC_PAGESIZE);
}

JNIEXPORT void JNICALL
Java_com_obnetia_sixdegrees_JNIService_shutdown(JNIEnv *env, jclass cls)
{
    /* the library holds nothing */
}
