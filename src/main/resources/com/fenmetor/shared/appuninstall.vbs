' Starts the uninstaller jar
Set WshShell = CreateObject("WScript.Shell")
WshShell.Run """$JAVAPATH$"" $ARGUMENTS$ -jar ""$PATH$""", 0, False
