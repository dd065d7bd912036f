' Starts the loader in downloader.jar
Set WshShell = CreateObject("WScript.Shell")
WshShell.Run """$JAVAPATH$"" $ARGUMENTS$ -jar ""$PATH$""", 0, False
