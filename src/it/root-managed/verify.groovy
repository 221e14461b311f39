assert new File(basedir, 'build.log').text.contains('commons-codec:commons-codec:1.15(version managed 1.11)')
