// writeSize(bytes): writes a byte count into the page in a readable unit
function writeSize(bytes) {
    var units = ["bytes", "KB", "MB", "GB"];
    var i = 0;
    while (bytes >= 1024 && i < units.length - 1) {
        bytes = bytes / 1024;
        i++;
    }
    document.write((i == 0 ? bytes : bytes.toFixed(1)) + " " + units[i]);
}
